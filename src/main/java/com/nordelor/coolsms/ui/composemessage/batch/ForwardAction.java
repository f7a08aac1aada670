/*
 * Forwards the checked messages, then calls setCheckBoxShow(4) on the activity. One checked item
 * is forwarded through MessageIntents with the activity's data source. Two to five items are
 * joined into one text body and sent to ForwardMessageActivity in a new compose intent. After
 * either path, the bottom panel, if present, is marked as changed.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import android.content.Intent;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.ComposeMessageEditor;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;

import java.util.ArrayList;

public class ForwardAction extends BatchAction {

    @Override
    void execute(ComposeMessageActivity activity) {
        forwardSelected(activity);
    }

    private void forwardSelected(ComposeMessageActivity activity) {
        MessageItem messageItem = activity.getMenuMsgItem();
        ComposeMessageEditor bottomPanel = activity.getComposeMessageBottomPanel();
        ArrayList<MessageItem> selectedItems = activity.getSelectIds();
        int selectedCount = activity.getCheckedItemCount();
        if (selectedCount == 1) {
            if (messageItem != null) {
                forwardSingle(activity, bottomPanel, messageItem);
            }
        } else if (selectedCount > 1 && selectedCount < 6 && selectedItems != null) {
            forwardMultiple(activity, bottomPanel, selectedItems);
        }
        activity.setCheckBoxShow(4);
    }

    private void forwardSingle(ComposeMessageActivity activity, ComposeMessageEditor composeMessageEditor, MessageItem messageItem) {
        MessageIntents.forwardMessage(activity, activity.mDbSrc, messageItem);
        if (composeMessageEditor != null) {
            composeMessageEditor.markPanelChanged();
        }
    }

    private void forwardMultiple(ComposeMessageActivity activity, ComposeMessageEditor composeMessageEditor, ArrayList<MessageItem> selectedItems) {
        StringBuilder longStr = new StringBuilder();
        // Joins the bodies from the last selected item to the first, separated by newlines, the
        // same way CopyTextAction does; for example, [a, b] becomes b then a.
        for (int size = selectedItems.size() - 1; size >= 0; size--) {
            MessageItem msg = selectedItems.get(size);
            longStr.append(msg.body != null ? msg.body : "");
            if (size != 0) {
                longStr.append("\n");
            }
        }
        startForward(activity, longStr.toString());
        if (composeMessageEditor != null) {
            composeMessageEditor.markPanelChanged();
        }
    }

    private void startForward(ComposeMessageActivity activity, String body) {
        // Builds a new compose intent with thread id 0 and a null argument, sets from_inside,
        // exit_on_sent and forwarded_message to true, and carries the joined text as sms_body; the
        // target class is named by string under the app's base package.
        Intent intent = MessageIntents.newComposeIntent(activity, 0L, null, 0);
        intent.putExtra("from_inside", true);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("sms_body", body);
        intent.setClassName(activity, AppConstants.basePackage + ".ui.ForwardMessageActivity");
        activity.startActivity(intent);
    }
}
