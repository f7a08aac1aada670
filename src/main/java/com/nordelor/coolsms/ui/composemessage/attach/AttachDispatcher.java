/*
 * Maps integer keys to shared AttachAction instances and forwards both steps of an attachment flow
 * to the action for a key. The table is built on the first lookup and then shared by every call. A
 * key with no entry gets the DebugAttachAction stored under defaultKey, so dispatching an unknown
 * key logs instead of failing.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

public class AttachDispatcher {
    /**
     * Key of the fallback entry; it lies outside the registered keys 10, 12, 27, 160 and 161.
     */
    private static int defaultKey = -1;

    private static SparseArray actions = null;

    /**
     * Synchronized and rechecks for null, so two threads that both see a null table in getAction
     * still create only one.
     */
    private static synchronized void initActions() {
        if (actions == null) {
            actions = new SparseArray(10);
            actions.put(10, new PickMediaAction());
            actions.put(12, new RecordAudioAction());
            actions.put(160, new SendMessageAction());
            actions.put(161, new ToggleSubjectAction());
            actions.put(27, new NoopAttachAction());
            actions.put(defaultKey, new DebugAttachAction());
        }
    }

    // Unknown keys fall back to the logging action
    private static AttachAction getAction(int key) {
        if (actions == null) {
            initActions();
        }
        AttachAction action = (AttachAction) actions.get(key);
        if (action == null) {
            action = (AttachAction) actions.get(defaultKey);
        }
        return action;
    }

    /**
     * Starts the flow for key; for example, key 10 opens the media picker through PickMediaAction.
     */
    public static void dispatchToAttach(int key, AppCompatActivity context) {
        getAction(key).toAttach(context);
    }

    /**
     * Delivers a result Intent to the action for key; passing the request code used in toAttach as
     * key routes the result back to the same action.
     */
    public static void dispatchAttached(int key, ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        getAction(key).attached(activity, workingMessage, data);
    }
}
