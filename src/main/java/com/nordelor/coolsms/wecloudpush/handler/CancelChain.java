/*
 * Withdraws earlier push content: a lazily created singleton chains its own NotificationHandler
 * and PushPrefHandler, and dispatch walks them by the message's withdraw type, with "1" cancelling
 * a notification and "2" clearing saved preference state.
 */
package com.nordelor.coolsms.wecloudpush.handler;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * cancel push message and preference dispatcher. Singleton and chain mode
 * 
 */
public class CancelChain {
	private static CancelChain instance;
	private static transient Object lock = new Object();

	private PushHandler head;

	public static CancelChain getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new CancelChain();
				}
			}
		}
		return instance;
	}

	private CancelChain() {
		PushHandler h0 = new NotificationHandler();
		PushHandler h1 = new PushPrefHandler();

		head = h0;
		head.setNext(h1);
		h1.setNext(null);
	}

	public boolean dispatch(Context context, PushMessage messageBO) {
		boolean actionSuccess;
		// False when no handler's key equals the withdraw type.
		actionSuccess = head.handleByAction(context, messageBO);
		return actionSuccess;
	}
}
