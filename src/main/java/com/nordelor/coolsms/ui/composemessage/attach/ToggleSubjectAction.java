/*
 * Shows or hides the subject field when a result is delivered; toAttach is empty, so key 161 only
 * does work through dispatchAttached.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

class ToggleSubjectAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity activity) {

    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        toggleSubject(activity, workingMessage, data);
    }


    private void toggleSubject(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        // Nothing changes while the shared limit type is 16386, the value RecordAudioAction also
        // uses to hide the subject.
        if (ComposeMessageActivity.limitType != 16386) {
            if (!activity.isShowedMMsEdittext()) {
                // Clears the working message text, then shows and focuses the subject.
                workingMessage.setText("", true);
                activity.showFocusSubject();
            } else {
                activity.hideSubject();
            }
        }
    }
}
