package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message Unknown strategy class. Used for action types without a strategy; only logs.
 * 
 */
class UnknownAction extends ActionBase {
	/**
	 * Registered under "-1" and returned for every action type with no strategy. It only logs.
	 */
	@Override
	public void execute(Context context, PushMessage messageBO) {
		Loger.e(tag, messageBO.getMessageId() + " has unknown action_type!");
	}
}
