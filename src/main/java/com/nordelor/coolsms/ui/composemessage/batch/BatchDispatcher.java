/*
 * Routes batch-operation keys to shared action instances, built on the first dispatch. Keys 1 to 4
 * map to delete, lock setting, copy and forward, and any other key is logged through
 * LogBatchAction.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import android.util.SparseArray;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

public class BatchDispatcher {
    private static SparseArray actions;

    private static void initActions() {
        if (actions == null) {
            // Capacity 10 is only an initial size; five entries are stored.
            actions = new SparseArray(10);
            actions.put(1, new DeleteAction());
            actions.put(2, new UncheckAction());
            actions.put(3, new CopyTextAction());
            actions.put(4, new ForwardAction());
            actions.put(-1, new LogBatchAction());
        }
    }

    // Unknown keys fall back to the logging action
    private static BatchAction getAction(int key) {
        if (actions == null) {
            initActions();
        }
        BatchAction action = (BatchAction) actions.get(key);
        if (action == null) {
            action = (BatchAction) actions.get(-1);
        }
        return action;
    }

    public static void dispatch(int key, ComposeMessageActivity activity) {
        getAction(key).execute(activity);
    }
}
