/*
 * Lists contact groups as rows showing an icon, a "name(count)" label and an optional check box.
 * When filterMode is 1, count and item lookup use filteredGroups; any other value uses groups.
 * Elements must be ContactSelection objects. Check boxes appear only when showChecks is on and
 * checkMode is nonzero, and a box is checked when ContactCacheManager's selected collection
 * contains the group's name. Setters for groups, filtered groups, showChecks and checkMode request
 * a redraw; setFilterMode does not.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactSelection;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    
    private Context context;
    private ColorStateList nameColor;
    private Drawable defaultIcon;
    private ThemeManager themeHelper;
    private boolean showChecks = false;
    private int checkMode = 0;
    private List groups;
    private List filteredGroups;
    /**
     * 1 selects filteredGroups; any other value, including the default 0, selects groups.
     */
    private int filterMode;
    
    public GroupListAdapter(Context context) {
        this.context = context;
        themeHelper = ThemeManager.getInstance();
    }

    /**
     * No redraw is requested, so callers set this before a list update triggers one.
     */
    public void setFilterMode(int filterMode){
        this.filterMode = filterMode;
    }
    public void setGroups(List groups){
        this.groups = groups;
        this.notifyDataSetChanged();
    }

    public void setFilteredGroups(List filteredGroups){
        this.filteredGroups = filteredGroups;
        this.notifyDataSetChanged();
    }
    
    public void setShowChecks(boolean showChecks){
        this.showChecks = showChecks;
        this.notifyDataSetChanged();
    }
    
    public  void setCheckMode(int checkMode){
        this.checkMode = checkMode;
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty in either mode.
        if(filterMode == 1){
            return filteredGroups == null ? 0 : filteredGroups.size();
        }else{
            return  groups == null ? 0 : groups.size();
        }
    }

    @Override
    public Object getItem(int arg0) {
        // With filterMode 1 but no filtered list, lookup falls back to groups.
        if(filterMode == 1 && filteredGroups != null){
            return filteredGroups.get(arg0);
        }else{
            return  groups == null ? null : groups.get(arg0);
        }
    }

    @Override
    public long getItemId(int arg0) {
        // The id is simply the position, so ids are not stable across filtering.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getGroupView(position, convertView, parent);
    }
    
    private View getGroupView(int pos, View view, ViewGroup parent) {
        GroupViewHolder holder;
        if (view == null) {
            holder = new GroupViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
            holder.iconView = (ImageView)view.findViewById(R.id.groupIndicator);
            holder.nameView = (TextView)view.findViewById(R.id.group_name);
            holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);     
            
            // Integer division cuts the check box's right margin to a third, e.g. 30 px becomes 10
            // px, once per inflated view, since recycled views keep these params.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin/3, lp.bottomMargin);
            holder.checkBox.setLayoutParams(lp);
            
            view.setTag(holder);
                }else{
            holder = (GroupViewHolder) view.getTag();
        }
        //for theme
        defaultIcon = themeHelper.getDrawable(R.drawable.cooltheme_default_group_head);
        // The cast requires every element of the active list to be a ContactSelection.
        ContactSelection groupItem = (ContactSelection)getItem(pos);
        holder.iconView.setImageDrawable(defaultIcon);
        if(showChecks && checkMode != 0){
            holder.checkBox.setVisibility(View.VISIBLE);
            // Selection is matched by group name, so two groups with the same name share one
            // checked state.
            if(ContactCacheManager.getInstance().getSelected().contains(groupItem.getName())){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
        }else{
            holder.checkBox.setVisibility(View.GONE);
        }
        // A group named Family with three phone items shows as "Family(3)".
        holder.nameView.setText(groupItem.getName() + "(" + groupItem.getPhoneItems().size() + ")");
        applyNameColor(holder.nameView);
        // Unlike ContactNumberAdapter, drawables and name color are reapplied on every getView,
        // not only when the theme version changes.
        holder.checkBox.setButtonDrawable(context.getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
        view.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go));
        return view;
    }

    public void setNameColor( ColorStateList nameColor )
    {
        this.nameColor = nameColor;
    }

    /**
     * A null nameColor leaves the view's current text color unchanged.
     */
    private void applyNameColor( TextView View )
    {
        if ( View != null )
        {
            if ( nameColor != null )
            {
                View.setTextColor( nameColor );
            }
        }
    }
    private static class GroupViewHolder
    {
        public ImageView iconView;
        public TextView nameView;
        public CheckBox checkBox;
        
    }

}
