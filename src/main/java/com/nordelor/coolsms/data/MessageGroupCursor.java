/*
 * Groups the rows of a message cursor into Conversation2 groups, so consecutive rows with the same
 * date and, for SMS rows, the same body become one group of copies. loadGroups walks the cursor
 * once, starting a new group whenever date or body changes, and records the cursor position where
 * each group first began. getCursorForGroup later moves the same cursor back to that position, and
 * createProxyCursor loads the groups before wrapping the cursor. The dialog methods then act on
 * one group's messages, either offering failed or pending copies for resend or listing the group's
 * recipients.
 */
package com.nordelor.coolsms.data;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.ListItemAdapter.ListItem;
import com.nordelor.coolsms.ui.MessageListAdapter.ColumnIndexes;
import com.nordelor.coolsms.ui.MessageListItem;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageGroupCursor {

    /**
     * Conversation2 groups in the order their first row appears in the cursor.
     */
    private ArrayList groups = new ArrayList();

    private Context context;

    private Cursor cursor;

    private ColumnIndexes columns;

    /**
     * Number of message items built by the last load; reset to zero at the start of each
     * loadGroups.
     */
    private int rowCount;

    public MessageGroupCursor(Context context, ColumnIndexes columns) {
        this.context = context;
        this.columns = columns;
    }

    /**
     * A null cursor returns at once and leaves the previous groups and cursor untouched. Example:
     * rows (1000, "hi"), (1000, "hi"), (2000, "yo") give two groups, the first with two messages
     * starting at position 0 and the second with one message starting at position 2.
     */
    public void loadGroups(Cursor cursor) {
        if (cursor == null)
            return;

        // Cleared before regrouping so the count covers only this cursor.
        rowCount = 0;

        releaseGroups();
        Conversation2 group = null;
        boolean hasMoreData = cursor.moveToFirst();
        long lastDate = 0;
        String lastBody = "";
        String body = "";
        while (hasMoreData) {
            // Only SMS rows read a body, and they use the plain date column; other rows use the
            // normalized date column.
            String msgType = cursor.getString(columns.transportTypeColumn);
            long date;
            if ("sms".equals(msgType)) {
                date = cursor.getLong(columns.dateColumn);
                body = cursor.getString(columns.bodyColumn);
                if (body == null) {
                    body = "";
                }
            } else {
                date = cursor.getLong(columns.normalizedDateColumn);
            }
            if (date != lastDate || !body.equals(lastBody)) {
                if (group != null) {
                    // The group that just ended gets updatePeakCount before a new one replaces it;
                    // the last group gets the same call after the loop.
                    group.updatePeakCount();
                }
                group = Conversation2.obtain(date, body);
                // obtain can return a group that is already listed when a date/body pair
                // comes back after other rows. That group is not added twice, and its start
                // position stays at its first run.
                if (!groups.contains(group)) {
                    groups.add(group);
                    // Stores the cursor position of the group's first row; getCursorForGroup moves
                    // the cursor back to this value.
                    group.setBoxType(cursor.getPosition());
                }
                lastBody = body;
                lastDate = date;
            }

            // Every row is added to the current group, including rows that did not start a new
            // one.
            MessageItem message = buildMessageItem(cursor, msgType, date);
            if (group != null && message != null) {
                group.addMessage(message);
            }
            hasMoreData = cursor.moveToNext();
        }
        if (group != null) {
            group.updatePeakCount();
        }
        // Kept so getCursorForGroup can move it later; the caller still owns and closes it.
        this.cursor = cursor;
    }

    /**
     * Reads one row into a MessageItem; SMS rows and other rows take status, box type and error
     * data from different columns.
     */
    private MessageItem buildMessageItem(Cursor cursor, String msgType, long date) {
        com.nordelor.coolsms.ui.MessageItem.Status status = com.nordelor.coolsms.ui.MessageItem.Status.NONE;
        int typeId = 0;
        boolean locked = false;

        long msgId = cursor.getLong(columns.idColumn);

        long threadId = cursor.getLong(columns.threadIdColumn);

        int boxType;
        int errorCode;
        if ("sms".equals(msgType)) {

            long status2 = cursor.getLong(columns.statusColumn);
            // Order matters: the disabled or -1 case wins, and a value meeting both thresholds
            // counts as FAILED, because that threshold is checked first.
            if (status2 == -1L || DeviceUtils.isSmsDisabled())
                status = com.nordelor.coolsms.ui.MessageItem.Status.NONE;
            else if (status2 >= Telephony.Sms.failedThreshold)
                status = com.nordelor.coolsms.ui.MessageItem.Status.FAILED;
            else if (status2 >= Telephony.Sms.pendingThreshold)
                status = com.nordelor.coolsms.ui.MessageItem.Status.PENDING;
            else
                status = com.nordelor.coolsms.ui.MessageItem.Status.RECEIVED;
            boxType = cursor.getInt(columns.typeColumn);
            // Error code and lock columns are read only on API levels that have them (8 and 5);
            // otherwise they default to 0 and false.
            errorCode = Build.VERSION.SDK_INT >= 8 ? cursor.getInt(columns.errorCodeColumn) : 0;
            if (Build.VERSION.SDK_INT >= 5) {
                int lockValue = cursor.getInt(columns.lockedColumn);
                locked = lockValue != 0;
            }
        } else {

            String deliveryReport = cursor.getString(columns.deliveryReportColumn);
            try {
                // A null or non-numeric delivery report throws NumberFormatException and falls to
                // NONE, the same as any value other than 128.
                if (Integer.parseInt(deliveryReport) == 128)
                    status = com.nordelor.coolsms.ui.MessageItem.Status.RECEIVED;
                else
                    status = com.nordelor.coolsms.ui.MessageItem.Status.NONE;
            } catch (NumberFormatException e) {
                status = com.nordelor.coolsms.ui.MessageItem.Status.NONE;
            }
            boxType = cursor.getInt(columns.msgBoxColumn);
            typeId = cursor.getInt(columns.errorTypeColumn);
            if (Build.VERSION.SDK_INT >= 5) {
                int lockValue = cursor.getInt(columns.lockedColumn);
                locked = lockValue != 0;
            }
            errorCode = 0;
        }

        String address = cursor.getString(columns.addressColumn);

        String name = Recipient.of(address, false).getName();

        MessageItem messageItem = new MessageItem(msgId, threadId, address, name, msgType, status, typeId, boxType, errorCode, date, locked);

        // Counts every built item; this method never returns null.
        rowCount++;
        return messageItem;
    }

    /**
     * An out-of-range position returns the cursor without moving it, which may be null.
     */
    public Cursor getCursorForGroup(int position) {
        if (position < 0 || position >= groups.size())
            return cursor;
        Conversation2 group = (Conversation2) groups.get(position);
        int boxType = group.getBoxType();
        if (cursor != null) {
            cursor.moveToPosition(boxType);
            return cursor;
        } else
            return null;
    }

    /**
     * Groups are loaded before the proxy is built, so the proxy sees the current grouping; a null
     * cursor yields null and keeps the old groups.
     */
    public ProxyCursor createProxyCursor(Cursor cursor, Uri uri) {
        loadGroups(cursor);
        return cursor != null ? new ProxyCursor(context, this, cursor, uri) : null;
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Clears each group's messages but not its cache, so groups returned again by obtain keep
     * their cached data.
     */
    private void releaseGroups() {
        for (Iterator it = groups.iterator(); it.hasNext(); ) {
            Conversation2 group = (Conversation2) it.next();
            group.clearMessages();
        }

        groups.clear();
    }

    /**
     * Unlike releaseGroups, this also clears each group's cache.
     */
    public void destroyGroups() {
        for (Iterator it = groups.iterator(); it.hasNext(); ) {
            Conversation2 group = (Conversation2) it.next();
            group.clearMessages();
            group.clearCache();
        }

        groups.clear();
    }

    public Conversation2 getGroup(int position) {
        if (position < 0 || position >= groups.size())
            return null;
        else
            return (Conversation2) groups.get(position);
    }

    public int getMessageCount() {
        return rowCount;
    }

    /**
     * Only messages that are pending and resendable, or failed, are offered; && binds tighter than
     * ||, so failed messages are offered whatever their pending state.
     */
    public void showResendDialog(Context context, Conversation2 conversation, final com.nordelor.coolsms.ui.MessageItem msgItem) {
        if (conversation != null) {
            final ArrayList messages = conversation.getMessages();
            final ArrayList items = new ArrayList();
            // Parallel to items: checked list position i maps to resendItems.get(i).
            final ArrayList resendItems = new ArrayList();
            MessageItem item;
            for (Iterator it = messages.iterator(); it.hasNext(); ) {
                item = (MessageItem) it.next();
                if (item.isPending() && item.canResend() || item.status == com.nordelor.coolsms.ui.MessageItem.Status.FAILED) {
                    items.add(new ListItem(item.body, null, null));
                    resendItems.add(item);
                }
            }

            final Context fContext = context;
            final Conversation2 fConversation = conversation;
            DialogUtil.showListDialog(context, items, R.layout.multiple_choice_text_item, new String[]{
                            "main"},
                    new int[]{R.id.text},
                    R.string.group_resend_title,
                    R.string.message_resend, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            SparseBooleanArray isChecked = ((ListView) ((CustomAlertDialog) dialog)
                                    .findViewById(R.id.listview)).getCheckedItemPositions();

                            // Reset happens on confirm even when nothing is checked; resends run
                            // only if the context is a ComposeMessageActivity.
                            fConversation.resetPeakCount();
                            if (fContext instanceof ComposeMessageActivity) {
                                ComposeMessageActivity activity = (ComposeMessageActivity) fContext;
                                for (int i = 0; i < resendItems.size(); i++) {
                                    if (isChecked.get(i)) {
                                        activity.msgGroupResend((MessageItem) resendItems.get(i), msgItem);
                                    }
                                }
                            }

                        }
                    }, R.string.cancel, null, true);
        }
    }

    /**
     * A tapped group message: failed or resendable copies offer the resend dialog, otherwise the
     * recipients of the group are listed.
     */
    public void handleMessageAction(Context context, Conversation2 conversation,
            com.nordelor.coolsms.ui.MessageItem msgItem) {
        if (conversation == null) {
            return;
        }
        if (conversation.hasFailed() || conversation.hasRetryable()) {
            showResendDialog(context, conversation, msgItem);
            return;
        }
        // Messages without an address are skipped; the list is built in message order.
        NumberList numbers = new NumberList();
        for (Object o : conversation.getMessages()) {
            MessageItem m = (MessageItem) o;
            if (m.address != null) {
                numbers.add(Recipient.of(m.address, false));
            }
        }
        showRecipients(context, numbers);
    }

    /**
     * Null or empty input shows no dialog; each recipient fills the main line with its name and
     * the second line with its address.
     */
    public static void showRecipients(Context context, NumberList numbers) {
        if (numbers == null || numbers.size() == 0) {
            return;
        }
        ArrayList items = new ArrayList();
        for (Iterator it = numbers.iterator(); it.hasNext(); ) {
            Recipient item = (Recipient) it.next();
            items.add(new ListItem(item.getName(), item.getAddress(), null));
        }
        DialogUtil.showListDialog(context, items, R.layout.group_message_contact_item,
                new String[]{"main", "second"}, new int[]{R.id.contact_name,
                        R.id.number}, R.string.group_recipient_management, R.string.ok,
                null, 0, null);
    }
}
