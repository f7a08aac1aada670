/*
 * Copies each accepted broadcast into a service intent whose own action marks where it came from,
 * keeps the original extras, data and action, and starts SmsReceiverService through its
 * beginStartingService helper. Any other action is ignored.
 */
package com.nordelor.coolsms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.smspopup.SmsReceiverService;
import com.nordelor.coolsms.util.Loger;

/**
 * Receives the MESSAGE_STATUS_RECEIVED broadcast as well as the sina
 * weibo send result intent and passes them on to the SmsReceiverService.
 */
public class MessageStatusReceiver extends BroadcastReceiver {

    public static final String MESSAGE_STATUS_RECEIVED_ACTION = AppConstants.actionPrefix
            + ".transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    public static final String SINAWEIBO_SEND_ACTION = AppConstants.actionPrefix
            + ".plugin.sinaweibo.action.sendresult";

    public static final String ACTION_MESSAGE_STATUS_RECEVIER_SERVICE_STARTER = AppConstants.actionPrefix
            + ".transaction.MESSAGE_STATUS_RECEVIER_SERVICE_STARTER";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The constants sit on the left of equals, so a broadcast with a null action simply fails
        // both tests.
        if (MESSAGE_STATUS_RECEIVED_ACTION.equals(intent.getAction())
                || SINAWEIBO_SEND_ACTION.equals(intent.getAction())) {
            Loger.v("MessageStatusReceiver", "Message status received.");
            Intent serviceIntent = new Intent(context, SmsReceiverService.class);
            serviceIntent.setAction(ACTION_MESSAGE_STATUS_RECEVIER_SERVICE_STARTER);
            // replaceExtras copies all the incoming extras first. The "action" extra is added
            // after it, so the original action survives even though setAction replaced the
            // intent's own action.
            serviceIntent.replaceExtras(intent);
            serviceIntent.setData(intent.getData());
            serviceIntent.putExtra("action", intent.getAction());
            SmsReceiverService.beginStartingService(context, serviceIntent);
        }
    }
}
