/*
 * Runs a confirmed delete of every message in one thread. init must first supply the activity,
 * thread id, list adapter and query handler. A click then shows dialog 1, marks the adapter for a
 * rebind, and submits delete batches for the locked and unlocked id lists. It finishes by telling
 * the handler the batch has ended. Both lists are fixed at construction, and the deleteLocked flag
 * can be changed at any time before the click.
 */
package com.nordelor.coolsms.ui.composemessage.delete;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.ui.MessageListAdapter;
import com.nordelor.coolsms.ui.composemessage.query.BackgroundQueryHandler;

import java.util.ArrayList;

/**
 * Confirm-dialog listener that deletes a thread's SMS ids (first list) and MMS ids (second list).
 * It does nothing on click until init has supplied an activity.
 */
public class DeleteAllListener
        implements DialogInterface.OnClickListener {
    /**
     * Ids passed as the first constructor argument; a null or empty list is skipped on click.
     */
    private final ArrayList unlockedIds;
    private BackgroundQueryHandler queryHandler;
    private MessageListAdapter listState;
    private AppCompatActivity mActivity;
    /**
     * Starts false and is passed unchanged to both deleteMessages calls.
     */
    private boolean deleteLocked;
    private long threadId;
    private final ArrayList lockedIds;
    public DeleteAllListener(ArrayList unlockedIds, ArrayList lockedIds) {
        this.unlockedIds = unlockedIds;
        this.lockedIds = lockedIds;
        deleteLocked = false;

    }

    /**
     * Must run before a click, because onClick reads all four of these fields.
     */
    public void init(
            AppCompatActivity context,
            long threadId,
            MessageListAdapter listState,
            BackgroundQueryHandler queryHandler) {
        this.mActivity = context;
        this.threadId = threadId;
        this.listState = listState;
        this.queryHandler = queryHandler;
    }

    public void setDeleteLocked(boolean deleteLocked) {
        this.deleteLocked = deleteLocked;
    }

    /**
     * Both batches use token 9700 and cookie 1, and they differ only in the final boolean.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (mActivity != null) {
            mActivity.showDialog(1);
            if (listState != null) {
                listState.showAvatar = false;
                listState.needsRebind = true;
            }
            // The locked list is submitted with true as the last argument, and it goes before the
            // unlocked list.
            if (lockedIds != null) {
                if (lockedIds.size() > 0) {
                    Conversation
                            .deleteMessages(
                                    queryHandler,
                                    9700,
                                    deleteLocked,
                                    lockedIds,
                                    threadId,
                                    new Long(1),
                                    true);
                }
            }
            if (unlockedIds != null) {
                if (unlockedIds.size() > 0) {
                    Conversation
                            .deleteMessages(
                                    queryHandler,
                                    9700,
                                    deleteLocked,
                                    unlockedIds,
                                    threadId,
                                    new Long(1),
                                    false);
                }
            }
            // Sent even when both lists are null or empty, so the end message with cookie 2 always
            // follows the batches. queryHandler must be non-null here, since it is used without a
            // check.
            queryHandler.batchDeleteEndMsg(9700,
                    new Long(2));
        }
    }
}
