package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message strategy base class. Each subclass performs one action type of a push message.
 * 
 */
abstract class ActionBase {
	/**
	 * Log tag shared by all strategies.
	 */
	protected final String tag = "ActionState";

	/**
	 * The context may not be an activity.
	 */
	public abstract void execute(Context context, PushMessage messageBO);
}
