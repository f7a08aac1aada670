/*
 * Handles action type "5" from ActionDispatcher by passing the whole message to
 * PushMessageParser.showNotification; nothing else is done here.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;

/**
 * weCloud push message dispatch strategy class.
 * 
 */
class DispatchAction extends ActionBase {
	@Override
	public void execute(Context context, PushMessage messageBO) {
		PushMessageParser.showNotification(context, messageBO);

	}
}
