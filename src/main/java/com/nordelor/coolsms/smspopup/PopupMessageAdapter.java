/*
 * Backs a list of popup messages with a raw list whose entries are cast to MessageItem. Each row
 * is a PopupMessageItemView, reused when the list view passes one back, and filled from the shared
 * options and the message at that position.
 */
package com.nordelor.coolsms.smspopup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class PopupMessageAdapter extends BaseAdapter {

    private PopupItemOptions options;
    private Activity activity;

    private List items = null;

    public PopupMessageAdapter(List messages, Activity activity,
            PopupItemOptions options) {
        this.items = messages;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return items != null && pos >= 0 && pos < items.size()
                ? ((MessageItem) items.get(pos)) : null;
    }

    @Override
    public long getItemId(int pos) {
        // With no list or an out-of-range position, the position itself serves as the id.
        return items != null && pos >= 0 && pos < items.size()
                ? ((MessageItem) items.get(pos)).getId() : pos;
    }

    @Override
    public View getView(int pos, View convert, ViewGroup parent) {
        PopupMessageItemView m = null;
        if (convert == null) {
            m = new PopupMessageItemView(activity);
        } else {
            // Recycled views are cast straight to PopupMessageItemView, which holds because
            // getView only ever creates that type.
            m = (PopupMessageItemView) convert;
        }

        MessageItem msg = pos >= 0 && pos < items.size() ? (MessageItem)items.get(pos) : null;
        if(msg == null) {
            // An out-of-range position yields a null row instead of a bound view.
            m = null;
        } else {
            m.initViewData(options, msg);
        }

        return m;
    }
}
