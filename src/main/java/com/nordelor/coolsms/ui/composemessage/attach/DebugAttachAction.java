/*
 * Fallback attachment action that only writes each call and its arguments to the debug log under
 * the tag AttachAction, so calls with unknown keys show up without changing any state.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

class DebugAttachAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity context) {
        // Uses the runtime class name, so a subclass would log under its own name.
        Log.d("AttachAction", getClass().getSimpleName() + " toAttach() called with: context = [" + context + "]");
    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        Log.d("AttachAction", getClass().getSimpleName() + "attached() called with: activity = [" + activity + "], workingMessage = [" + workingMessage + "], data = [" + data + "]");
    }
}
