/*
 * Opens the address picker through AddressHelper with request code 160. When the result comes
 * back, it loads the returned URI into the working message and sends it if recipients are present.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

class SendMessageAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity activity) {
        launchSend(activity);
    }

    private void launchSend(AppCompatActivity mContext) {
        AddressHelper.startForResult(mContext, 160);
    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        sendIfReady(activity, workingMessage, data);
    }

    private void sendIfReady(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        // Short-circuit order matters: loadFromUri runs only when a data URI exists, and sending
        // needs both a successful load and either outside recipients or non-blank text in the
        // recipients editor.
        if (data != null && data.getData() != null && workingMessage.loadFromUri(data.getData()) && (activity.getRecipientsFromOutSide() != null || (activity.getRecipientsEditor() != null && !TextUtils.isEmpty(activity.getRecipientsEditor().getTextView().getText().toString().trim())))) {
            activity.doSendSms();
        }
    }
}
