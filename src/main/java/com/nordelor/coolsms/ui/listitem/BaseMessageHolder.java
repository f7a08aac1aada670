/*
 * Base for helpers tied to one message row: init must run first, caching the row, its context and
 * its message item, which findItemView and subclasses rely on.
 */
package com.nordelor.coolsms.ui.listitem;

import android.content.Context;
import android.view.View;

import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.MessageListItem;

public class BaseMessageHolder {
    protected MessageListItem listItem;
    protected MessageItem messageItem;
    protected Context context;
    public void init(MessageListItem item){
        listItem = item;
        context = listItem.getContext();
        messageItem = listItem.getMessageItem();
    }

    public View findItemView(int id){
        return listItem.findViewById(id);
    }


}
