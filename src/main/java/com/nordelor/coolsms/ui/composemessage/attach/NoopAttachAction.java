/*
 * Attachment action whose two steps both delegate to empty skip overloads, so key 27 is accepted
 * by AttachDispatcher but does nothing.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

class NoopAttachAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity activity) {
        skip(activity);
    }

    /**
     * Empty hook; a subclass can override either skip overload to add behavior without touching
     * toAttach or attached.
     */
    void skip(AppCompatActivity activity) {
    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        skip(activity, workingMessage, data);
    }

    void skip(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {

    }
}
