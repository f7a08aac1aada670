/*
 * Handles action type "7" from ActionDispatcher by handing the whole message to
 * PushMessageParser.openActionActivity; nothing else is done here.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;

/**
 * Button action strategy of weCloud push message.
 * 
 */
class ButtonAction extends ActionBase {
	@Override
	public void execute(Context context, PushMessage messageBO) {
		PushMessageParser.openActionActivity(context, messageBO);
	}
}
