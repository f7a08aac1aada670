/*
 * Receiver for a tap on a push notification. It reads the PushMessage carried in the "messageBO"
 * extra, records a "click" event for it, and passes it to ActionDispatcher to perform the
 * message's action.
 */
package com.nordelor.coolsms.wecloudpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.wecloudpush.action.ActionDispatcher;

public class WeCloudMessageClick extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Throwable is caught so that a bad or wrongly typed extra is logged instead of crashing
		// the receiver.
		try {
			PushMessage message1 = (PushMessage) intent.getSerializableExtra("messageBO");
			if (message1 != null) {
				PushMessageParser.recordEvent(String.valueOf(message1.getMessageId()), "click", "1", message1.getDType(), message1.getActionType());
				ActionDispatcher.dispatch(context, message1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (Loger.isD()) {
				Loger.e("WeCloudService ", "WeCloudService sendNotification onReceive Exception : ", e);
			}
		}
	}
}
