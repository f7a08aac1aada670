/*
 * Adapts a list of block-list entries into rows for a list view. Each row is inflated from a
 * layout whose root must be an InterceptContactListItem, and each item in the list must be an
 * ISecurityAndPrivacy.BlackListBean. The type given to the constructor is applied to every row
 * before the row is bound. updateItems swaps in a new list and redraws.
 */
package com.nordelor.coolsms.ui.intercept;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;

import java.util.List;

public class InterceptContactListAdapter extends BaseAdapter {
    private List items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Copied into every row by getView, which sets the row's type before binding it.
     */
    private int itemType = 0;

    public InterceptContactListAdapter(Context context, List list, int type) {
        this.context = context;
        items = list;
        inflater = LayoutInflater.from(context);
        itemType = type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only stay stable until the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        // Recycled rows are reused as they are, and only a null convertView costs an inflation.
        if (convertView == null) {
            retView = inflater.inflate(R.layout.blacklist_view_item_new, parent, false);
        }
        InterceptContactListItem item = (InterceptContactListItem) retView;
        item.setType(itemType);
        // Both the tag and the bound data come from the same entry, so code that reads the tag
        // later sees what the row shows.
        item.setTag((ISecurityAndPrivacy.BlackListBean) getItem(position));
        item.bindView((ISecurityAndPrivacy.BlackListBean) getItem(position));
        return retView;
    }

    public void updateItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
