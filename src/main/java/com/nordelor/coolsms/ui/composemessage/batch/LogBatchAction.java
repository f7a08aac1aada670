/*
 * Fallback batch action for unknown keys; it only logs the activity under the tag BatchAction and
 * changes nothing.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import android.util.Log;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

public class LogBatchAction extends BatchAction {
    @Override
    void execute(ComposeMessageActivity activity) {
        Log.d("BatchAction", getClass().getSimpleName() + "doOperation() called with: activity = [" + activity + "]");
    }
}
