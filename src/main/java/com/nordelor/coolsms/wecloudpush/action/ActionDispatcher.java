/*
 * Runs the strategy object registered for a push message's action type. A shared table, built once
 * on first lookup, maps the keys "1" to "7" to strategies and any other key to the unknown
 * fallback.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * weCloud push message strategy dispatcher class. Picks the strategy by action type.
 * 
 */
public class ActionDispatcher {

	private static volatile ConcurrentHashMap handlers = null;

	private static String defaultKey = "-1";

	private static synchronized void init() {
		// Checked again under the class lock, so threads that raced past the unlocked test in
		// getHandler build the table only once; it is published only when full.
		if (handlers == null) {
			ConcurrentHashMap map = new ConcurrentHashMap(10);

			map.put("1", new BrowseAction());
			map.put("2", new WebViewAction());
			map.put("3", new ActivityAction());
			map.put("4", new DismissAction());
			map.put("5", new DispatchAction());
			map.put("6", new ServiceAction());
			map.put("7", new ButtonAction());

			map.put(defaultKey, new UnknownAction());
			handlers = map;
		}
	}

	/**
	 * @return the strategy for the key, or the unknown strategy
	 */
	private static ActionBase getHandler(String key) {
		if (handlers == null) {
			init();
		}

		ActionBase action = (ActionBase) handlers.get(key);
		// Any unmapped key, for example "9", falls back to the "-1" entry.
		if (action == null) {
			action = (ActionBase) handlers.get(defaultKey);
		}
		return action;
	}

	public static void dispatch(Context context, PushMessage messageBO) {
		ActionBase action = getHandler(messageBO.getActionType());
		action.execute(context, messageBO);
	}

	public static void dispatch(Context context, PushMessage messageBO, String key) {
		ActionBase action = getHandler(key);
		action.execute(context, messageBO);
	}
}
