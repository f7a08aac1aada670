/*
 * Handles action type "4" from ActionDispatcher by clearing push notifications through
 * PushMessageParser; the message itself is not read.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;

/**
 * weCloud push message Dismiss strategy class.
 * 
 */
class DismissAction extends ActionBase {
	@Override
	public void execute(Context context, PushMessage messageBO) {
		PushMessageParser.clearPushNotifications(context);
	}
}
