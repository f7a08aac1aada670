/*
 * Gives every checked message the same lock flag through MessageLocker, then clears all checks.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.lock.MessageLocker;

import java.util.ArrayList;

class UncheckAction extends BatchSelectionAction {
    @Override
    protected void processSelection(ComposeMessageActivity activity, boolean anyLocked, boolean allLocked, ArrayList<Long> smsIds, ArrayList<Long> mmsIds, ArrayList<MessageItem> checked) {
        uncheck(activity, allLocked, checked);
    }

    protected void uncheck(ComposeMessageActivity activity, boolean allLocked, ArrayList<MessageItem> checkMessageItems) {
        if (!checkMessageItems.isEmpty()) {
            for (int i = 0; i < checkMessageItems.size(); i++) {
                // The same flag !allLocked goes to every item: it is false when all checked
                // messages are locked and true as soon as one is not, so one locked and one
                // unlocked item both get true.
                MessageLocker.lockSingleMessage(activity, checkMessageItems.get(i), !allLocked);
            }
        }
        activity.setAllItemCheck(false);
        activity.setCheckBoxShow(4);
    }
}
