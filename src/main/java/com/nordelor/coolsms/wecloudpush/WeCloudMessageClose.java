/*
 * Receiver for a dismissed push notification. It reads the PushMessage from the "messageBO" extra
 * and only records a "close" event; no other action is taken.
 */
package com.nordelor.coolsms.wecloudpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.util.Loger;

public class WeCloudMessageClose extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Errors such as a wrongly typed extra are caught and, in debug builds, logged.
		try {
			PushMessage message = (PushMessage) intent.getSerializableExtra("messageBO");
			if (message != null) {
				PushMessageParser.recordEvent(String.valueOf(message.getMessageId()), "close", "1", message.getDType(), message.getActionType());
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (Loger.isD()) {
				Loger.e("WeCloudService ", "WeCloudService sendNotification onReceive Exception : ", e);
			}
		}
	}
}
