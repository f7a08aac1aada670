/*
 * Routes an incoming push message by display type through a lazily created singleton chain: "1" to
 * NotificationHandler, "2" to PushPrefHandler, and "4" to RedirectHandler, which forwards it to
 * CancelChain.
 */
package com.nordelor.coolsms.wecloudpush.handler;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message dispatcher by message type. Singleton holding the handler chain.
 * 
 */
public class PushChain {
	private static volatile PushChain instance;
	private static transient Object lock = new Object();

	private PushHandler head;

	public static PushChain getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PushChain();
				}
			}
		}
		return instance;
	}

	private PushChain() {
		PushHandler h0 = new NotificationHandler();
		PushHandler h1 = new PushPrefHandler();
		PushHandler h2 = new RedirectHandler();

		head = h0;
		head.setNext(h1);
		h1.setNext(h2);
		h2.setNext(null);
	}

	public boolean dispatch(Context context, PushMessage messageBO) {
		boolean actionSuccess;
		// Returns false when no handler's key matches, for example display type "3"; no handler
		// runs then.
		actionSuccess = head.handleByType(context, messageBO);
		return actionSuccess;
	}
}
