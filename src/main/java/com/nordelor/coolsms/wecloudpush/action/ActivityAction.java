/*
 * Starts an activity for a push message: the URL comes from the action parameter, or from the
 * right-hand parameter when the display type is "2", and PushMessageParser turns it into the
 * intent.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.wecloudpush.PushMessage;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;

/**
 * weCloud push message activity strategy class. Starts an activity built from the message url.
 * 
 */
class ActivityAction extends ActionBase {
    @Override
    public void execute(Context context, PushMessage messageBO) {
        String url = messageBO.getActionParam();
        if ("2".equals(messageBO.getDType())) {
            url = messageBO.getActionParamRight();
        }

        Intent intent = new Intent();
        // Needed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(PushMessageParser.buildIntent(context, intent, url));
    }
}
