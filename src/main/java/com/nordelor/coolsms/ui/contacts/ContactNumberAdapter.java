/*
 * Shows phone number and contact pairs as rows with a name, an optional typed number line, an
 * avatar and an optional check box. getView inflates a row only when no recycled view is given,
 * stores its widgets in a holder, then always binds data before theming. Each holder also listens
 * to Recipient updates and is kept in a list, so releaseListeners can unregister all of them when
 * the list is no longer shown. In mode 2 the check state comes from the SelectionManager set keyed
 * by cacheKey.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactDataItem.PhoneNumber;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ContactNumberAdapter extends BaseAdapter
{
    /**
     * Raw list whose elements must be PhoneContactPair, because getContactItem casts them; null
     * counts as an empty list.
     */
    private List items;
    private ColorStateList nameColor;
    private ColorStateList labelColor;
    private ColorStateList headerColor;
    private Drawable headerBackground;
    /**
     * 0 and any value other than 2 hide the check box; 2 shows it unless hideCheckBox is set and
     * reflects the selection.
     */
    private int mode = 0;
    private boolean hideCheckBox = false;
    private String cacheKey = "cache4";
    private Context context;
    private boolean checkInverted = false;
    private ThemeManager themeHelper;
    /**
     * Every holder ever created, so that releaseListeners can remove each of them from Recipient's
     * listeners.
     */
    private ArrayList<ContactViewHolder> holders = new ArrayList<ContactViewHolder>(10);
	/**
	 * Reloaded from the theme on every bind rather than cached once.
	 */
	private Drawable defaultHead;

    public ContactNumberAdapter(Context context ) {
        this.context = context;
        themeHelper = ThemeManager.getInstance();
    }
    
    /**
     * The list is stored as given and no redraw is requested, unlike setMode and setHideCheckBox.
     */
    public void setItems( List items ) {
        this.items = items;
    }

    /**
     * These colors are applied only when a holder's theme version differs from the manager's, so
     * rows already themed keep their old colors until the version changes; a null color leaves
     * that view's color untouched.
     */
    public void setColors( ColorStateList nameColor, ColorStateList labelColor, ColorStateList headerColor )
    {
        this.nameColor = nameColor;
        this.labelColor = labelColor;
        this.headerColor = headerColor;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Index must be within 0 to getCount() - 1.
     */
    public PhoneContactPair getContactItem(int i )
    {
        return (PhoneContactPair)items.get(i);
    }

    public Object getItem( int i )
    {
        return getContactItem(i);
    }

    public long getItemId( int i ) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup )
    {
        return createView( i, view, viewGroup, R.layout.contact_list_number_item );
    }

    /**
     * A recycled view keeps its tagged holder, so lookups and margin changes run once per inflated
     * view.
     */
    private View createView( int i, View view, ViewGroup viewGroup, int layout )
    {
        if ( view == null )
        {
            view = LayoutInflater.from(context).inflate(layout, viewGroup, false );
            final ContactViewHolder holder = new ContactViewHolder();
            holder.headerView = (TextView)view.findViewById( R.id.header );
            holder.contentLayout = (RelativeLayout)view.findViewById(R.id.content);
            holder.nameView = (TextView)view.findViewById( R.id.name );
            holder.labelView = (TextView)view.findViewById( R.id.label );
            holder.numberView = (TextView)view.findViewById( R.id.number );
            holder.checkBox = (CheckBox)view.findViewById( R.id.checkbox );
            
            LinearLayout checkLayout = (LinearLayout) view.findViewById(R.id.check_view);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) checkLayout.getLayoutParams();
            // Integer division cuts the check area's right margin to a third, e.g. 30 px becomes
            // 10 px; doing it only at inflation stops recycled rows from shrinking it again.
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin/3, lp.bottomMargin);
            checkLayout.setLayoutParams(lp);
            holder.avatarView = (QuickContactBadge)view.findViewById(R.id.avatar);
            
            // Version 0 makes the first applyTheme style the row, unless the manager's version is
            // also 0.
            holder.themeVersion = 0;
            holder.context = context;
            view.setTag( holder );
            // bindView registers the holder with Recipient; keeping it here lets releaseListeners
            // undo that.
            holders.add(holder);
        }

        bindView(i, view);
        applyTheme( view );

        return view;
    }

    private void bindView(final int i, final View view )
    {
        final ContactViewHolder holder = (ContactViewHolder)view.getTag();		
        // Registered on every bind, so a holder unregistered by releaseListeners listens again
        // once its row is rebound.
        Recipient.addListener(holder);   
        
        final PhoneContactPair number = getContactItem(i);

        // Updated on each bind so refreshAvatar looks up the number now shown by this recycled
        // row, not an earlier one.
        holder.contactItem = number;
        final ContactDataItem ci = number.contact;
        // A null or empty name is replaced on the shared ContactDataItem itself, so everything
        // else holding that contact will also see the number as its name.
        if(ci.getName() == null || "".equals(ci.getName())){
            ci.setName(number.phone.number);
        }
        holder.nameView.setText(ci.getName());
        final PhoneNumber phone = number.phone;
        // The typed number line, e.g. "Mobile:  5551234", is shown only when the contact cache
        // has this name on more than one number; otherwise the line is removed from layout.
        if(ContactCacheManager2.getInstance().getContactCache().isNameDuplicated(ci.getName())){
            String label = context.getResources().getString(Phone.getTypeLabelResource(phone.type))
                        + ":  "; 
            StringBuilder displayNumber = new StringBuilder( label ).append(phone.number);
            holder.numberView.setVisibility(View.VISIBLE);
            holder.numberView.setText( displayNumber.toString() ); 
        }else{
            holder.numberView.setVisibility(View.GONE);
        }
       
             
        defaultHead = themeHelper.getDrawable(R.drawable.cooltheme_default_head);
        Recipient recipient = Recipient.getRecipient(phone.number, false);
        // With no recipient the avatar shows the default head.
        if(recipient != null){           
            holder.avatarView.setImageDrawable(recipient.getAvatar(context, defaultHead));
        } else {
            holder.avatarView.setImageDrawable(defaultHead);
        }
        // Only mode 2 can show the box; modes 0 and others both end with it hidden.
        if (mode == 0)
        {
            holder.checkBox.setVisibility(View.GONE);
        }
        else if (mode == 2)
        {
            if ( hideCheckBox )
            {
                holder.checkBox.setVisibility(View.GONE);
            }
            else
            {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            // Checked state follows whether this number, looked up with -1 as the first argument,
            // is in the selection set named by cacheKey.
            boolean found = SelectionManager.getInstance( cacheKey ).contains( -1, phone.number );
            // When inverted, a selected number shows unchecked and an unselected one checked.
            if ( checkInverted ) {
                found = !found;
            }
            holder.checkBox.setChecked( found );
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Unregisters and forgets every holder; rows still on screen keep their holders and register
     * again when rebound.
     */
    public void releaseListeners(){
        if(holders == null || holders.size() == 0){
            return;
        }
        for (Recipient.ContactListener listener : holders) {
            Recipient.removeListener(listener);
        }
        holders.clear();
    }
 
    /**
     * Holds a row's widgets and reloads its avatar when Recipient reports a change.
     */
    private static class ContactViewHolder implements Recipient.ContactListener {

        public TextView headerView;
        public RelativeLayout contentLayout;
        public TextView nameView;
        public TextView labelView;
        public TextView numberView;
        public CheckBox checkBox;
        public int themeVersion;
        public PhoneContactPair contactItem;
        public Context context;
        public QuickContactBadge avatarView;
        
        /**
         * new Handler() binds to the looper of the thread that builds the holder, the thread
         * running getView, so posted avatar updates run there.
         */
        private Handler handler = new Handler();

        @Override
        public void onUpdate(Recipient recipient) {
            // Posting moves the view update onto the handler's thread whatever thread called
            // onUpdate.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshAvatar();
                }
                
            });
            
        }
        /**
         * With no recipient the current image is kept, unlike bindView, which falls back to the
         * default head.
         */
        public void refreshAvatar(){
         
            if(context == null){
                return;
            }
            final PhoneNumber phone = contactItem.phone;
            Drawable defaultHead = ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_default_head);
            Recipient recipient = Recipient.getRecipient(phone.number, false);
            if(recipient != null){           
                avatarView.setImageDrawable(recipient.getAvatar(context, defaultHead));
            }
        }

    }

    /**
     * Returns early when the holder already matches the manager's version, so a recycled row is
     * restyled only after the theme version changes.
     */
    private void applyTheme( View view )
    {
        final ContactViewHolder holder = (ContactViewHolder)view.getTag();
        if (holder.themeVersion == themeHelper.getVersion() ) {
            return;
        }
        holder.themeVersion = themeHelper.getVersion();
        TextView View = holder.headerView;
        if ( View != null )
        {
            if ( headerColor != null )
            {
                View.setTextColor( headerColor );
            }
            if ( headerBackground != null )
            {
                View.setBackgroundDrawable( headerBackground );
            }
        }
        View = holder.nameView;
        if ( View != null )
        {
            if ( nameColor != null )
            {
                View.setTextColor( nameColor );
            }
        }
        View = holder.numberView;
        if ( View != null )
        {
            
            if ( labelColor != null )
            {
                View.setTextColor( labelColor );
            }
        }
        
        View = holder.labelView;
        if ( View != null )
        {
            if ( labelColor != null )
            {
                View.setTextColor( labelColor );
                // Width comes from PhoneNumber.getMaxLabelLength with the same ":  " separator
                // used for the typed number line.
                View.setWidth(PhoneNumber.getMaxLabelLength(context, ":  ", View));
            }
        }
        // Check box and row background drawables are reloaded only on a version change, together
        // with the colors.
        holder.checkBox.setButtonDrawable(context.getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
        view.setBackgroundDrawable(themeHelper.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go));
    }
 
    /**
     * Rebinding through notifyDataSetChanged lets check box visibility follow the new mode.
     */
    public void setMode(int mode) {
        this.mode  = mode;
        notifyDataSetChanged();
    }

    public void setHideCheckBox(boolean hideCheckBox )
    {
        this.hideCheckBox = hideCheckBox;
        notifyDataSetChanged();
    }

    /** Shows the check boxes opposite to the selection (numbers to remove rather than to add). */
    public void setCheckInverted(boolean inverted) {
        checkInverted = inverted;
    }
}
