/*
 * Collects the selectable messages of the compose list from the adapter's cursor and hands them to
 * a subclass. collectAndProcess walks the rows from the first non-hidden position and sorts their
 * ids into SMS and MMS lists. It keeps the MessageItem objects and tracks whether any or all of
 * them are locked. Selections of more than 950 ids are refused with a dialog; otherwise
 * processSelection is called.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import android.app.AlertDialog;
import android.database.Cursor;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.MessageListAdapter;
import com.nordelor.coolsms.ui.listitem.MessageTipsHelper;

import java.util.ArrayList;
import java.util.Iterator;

abstract class BatchSelectionAction extends BatchAction {
    @Override
    public void execute(ComposeMessageActivity activity) {
        collectAndProcess(activity);
    }

    private void collectAndProcess(ComposeMessageActivity activity) {
        boolean allLocked = true;
        MessageListAdapter adapter = activity.mMsgListAdapter;
        ArrayList<Long> smsIds = new ArrayList();
        ArrayList<Long> mmsIds = new ArrayList();
        ArrayList<MessageItem> checked = new ArrayList();
        Cursor cursor = adapter.getCursor();
        boolean anyLocked = false;
        // Starts at the adapter's hidden count, so rows before it are skipped; a null or empty
        // cursor leaves size at 0 and nothing is done.
        if (cursor != null && cursor.moveToPosition(adapter.getHiddenCount())) {
            while (true) {
                // Column 0 holds the message type and column 1 its id, both passed to
                // getMessageItem.
                String type = cursor.getString(0);
                long msgId = cursor.getLong(1);
                MessageItem msgItem = activity.getMessageItem(type, msgId, true);
                // Rows that are not selectable, or whose body carries tip markers, are neither
                // collected nor counted.
                if (msgItem != null && msgItem.isSelectable() && !MessageTipsHelper.hasTipMarkers(msgItem.body)) {
                    checked.add(msgItem);
                    // Group messages are split into the ids of their single messages
                    if (MmsConfig.notifyOnReceive && activity.isMultiRecipients() && msgItem.isMms() && activity.getGroupMessageManager() != null) {
                        // The group is looked up by the cursor's current position, and each member
                        // message adds its own id, so one row can add several ids to the count.
                        Conversation2 conv = activity.getGroupMessageManager().getGroup(cursor.getPosition());
                        if (conv != null) {
                            Iterator it = conv.getMessages().iterator();
                            while (it.hasNext()) {
                                com.nordelor.coolsms.data.MessageItem msg = (com.nordelor.coolsms.data.MessageItem) it.next();
                                if (msg.isMms()) {
                                    mmsIds.add(Long.valueOf(msg.id));
                                } else {
                                    smsIds.add(Long.valueOf(msg.id));
                                }
                            }
                        }
                    } else if (msgItem.isMmsMessage()) {
                        mmsIds.add(Long.valueOf(msgItem.msgId));
                    } else {
                        smsIds.add(Long.valueOf(msgItem.msgId));
                    }
                    // anyLocked turns true at the first locked item; allLocked starts true and
                    // turns false for good at the first unlocked item. Example: locked then
                    // unlocked gives anyLocked true and allLocked false.
                    if (!anyLocked && msgItem.locked) {
                        anyLocked = true;
                    }
                    if (allLocked && msgItem.locked) {
                        allLocked = true;
                    } else {
                        allLocked = false;
                    }
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        // The limit counts ids, not rows; for example, 940 single rows plus one group of 12
        // messages gives 952, so only the dialog appears.
        int size = smsIds.size() + mmsIds.size();
        if (size > 0) {
            if (size > 950) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.tip);
                builder.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).setMessage(activity.getString(R.string.limit_max_batch_num, 950 + "", size + "")).show();
                return;
            }
            processSelection(activity, anyLocked, allLocked, smsIds, mmsIds, checked);
        }
    }

    /**
     * Called only when 1 to 950 ids were collected; anyLocked and allLocked describe the checked
     * items.
     */
    protected abstract void processSelection(ComposeMessageActivity activity, boolean anyLocked, boolean allLocked, ArrayList<Long> smsIds, ArrayList<Long> mmsIds, ArrayList<MessageItem> checked);
}
