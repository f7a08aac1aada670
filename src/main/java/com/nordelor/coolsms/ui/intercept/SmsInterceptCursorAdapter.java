/*
 * Binds cursor rows of intercepted messages to MessageListItem views. bindView builds a
 * MessageInfo from the current row, stores it as the view's tag and registers the view with
 * Recipient. Every inflated view is remembered, so releaseListeners can unregister them all.
 * getItem is overridden to return a MessageItem instead of the raw cursor.
 */
package com.nordelor.coolsms.ui.intercept;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.tag.MessageListItem;
import com.nordelor.coolsms.ui.MessageItem;

import java.util.ArrayList;

public class SmsInterceptCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    /**
     * Read on each bind, so a change only shows after the list is rebound with
     * notifyDataSetChanged.
     */
    private boolean showCheckBoxes = false;
    /**
     * Grows with each inflated view and is never pruned, so releaseListeners reaches every view
     * this adapter has created.
     */
    private ArrayList<MessageListItem> itemViews = new ArrayList<MessageListItem>(10);
    private Context context;

    public SmsInterceptCursorAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        MessageListItem item = (MessageListItem) inflater.inflate(R.layout.msglistitem, parent, false);
        itemViews.add(item);
        return item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageListItem listItem = (MessageListItem) view;
        MessageInfo item = buildMessageItem(cursor, context);
        listItem.setMessageItem(item);
        CheckBox cb = listItem.getCheckBox();
        if (showCheckBoxes) {
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setVisibility(View.GONE);
        }
        listItem.loadSkin();
        listItem.setTag(item);
        // A view is registered again on every bind, while removal happens only in
        // releaseListeners.
        Recipient.addListener(listItem);
    }

    /**
     * Returns null when the cursor is closed or not on a row. Any column missing from the query
     * leaves its field at the default value, 0 or null.
     */
    private MessageInfo buildMessageItem(Cursor cursor, Context context) {
        MessageInfo retItem = null;
        if (isCursorValid(cursor)) {
            retItem = new MessageInfo();
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex >= 0) {
                retItem.messageId = cursor.getLong(idIndex);
            }
            int typeIndex = cursor.getColumnIndex("type");
            if (typeIndex >= 0) {
                retItem.type = cursor.getString(typeIndex);
            }
            int readIndex = cursor.getColumnIndex("read");
            if (readIndex >= 0) {
                retItem.read = cursor.getInt(readIndex);
            }
            int addressIndex = cursor.getColumnIndex("address");
            if (addressIndex >= 0) {
                retItem.address = cursor.getString(addressIndex);
            }
            int bodyIndex = cursor.getColumnIndex("body");
            if (bodyIndex >= 0) {
                retItem.body = cursor.getString(bodyIndex);
            }
            int dateIndex = cursor.getColumnIndex("date");
            if (dateIndex >= 0) {
                retItem.date = cursor.getLong(dateIndex);
            }

        }
        return retItem;
    }

    public void setShowCheckBoxes(boolean showCheckBoxes) {
        this.showCheckBoxes = showCheckBoxes;
    }

    private boolean isCursorValid(Cursor cursor) {
        // Check whether the cursor is valid or not.
        if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return false;
        }
        return true;
    }

    public void releaseListeners() {
        for (MessageListItem item : itemViews) {
            Recipient.removeListener(item);
        }
    }
    
    
    /**
     * A plain holder for one row. Fields that buildMessageItem does not fill, such as state,
     * threadId and flags, keep their defaults.
     */
    public static final class MessageInfo {
        public long messageId;
        public MessageState state;
        public long threadId;
        public String type;
        public String body;
        public String subject;
        public int read;
        public int retryCount;
        public String address;
        public int errorType;
        public long date;
        public int flags;

        /**
         * An MMS qualifies once retryCount reaches 10 or more. An SMS qualifies only when
         * errorType equals 5. Any other type is never retryable.
         */
        public boolean isRetryable() {
            boolean retryableMms = isMms() && retryCount >= 10;
            boolean retryableSms = isSms() && (errorType == 5);
            return retryableMms || retryableSms;
        }

        public boolean isMms() {
            return "mms".equals(type);
        }

        public boolean isSms() {
            return "sms".equals(type);
        }

        public enum MessageState {
            NONE, INFO, FAILED, PENDING, RECEIVED
        }
    }

    @Override
    public Object getItem(int position) {
        // super.getItem moves the cursor to the position. The MessageItem is then built from that
        // row, using its "type" column, as SmsInterceptActivity.restoreChecked expects.
        Cursor cursor = (Cursor) super.getItem(position);
        String type = cursor.getString(cursor.getColumnIndex("type"));
        return new MessageItem(context, type, cursor);
    }


}
