package com.nordelor.coolsms.wecloudpush.handler;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message handler base class. Handlers form a chain; each one handles the messages whose type or
 * action equals its key and passes the rest to the next handler.
 * 
 */
abstract class PushHandler {

	private PushHandler next;
	/**
	 * Set by each subclass constructor. It must not be null, or both handle methods throw.
	 */
	protected String key;

	public void setNext(PushHandler handler) {
		this.next = handler;
	}

	/**
	 * handle by type
	 * 
	 * @return true if a handler in the chain took the message
	 */
	public boolean handleByType(Context context, PushMessage messageBO) {

		// The first handler whose key matches takes the message and the walk stops, so order
		// matters. Returns false when no handler matches.
		if (key.equals(messageBO.getDType())) {
			processType(context, messageBO);
			return true;
		} else {
			if (next != null) {
				return next.handleByType(context, messageBO);
			} else {
				return false;
			}
		}
	}

	/**
	 * handle by action type
	 * 
	 * @return true if a handler in the chain took the message
	 */
	public boolean handleByAction(Context context, PushMessage messageBO) {

		// Matches on the action field, not the type.
		if (key.equals(messageBO.getWithdrawType())) {
			processAction(context, messageBO);
			return true;
		} else {
			if (next != null) {
				return next.handleByAction(context, messageBO);
			} else {
				return false;
			}
		}
	}

	protected abstract void processType(Context context, PushMessage messageBO);

	protected abstract void processAction(Context context, PushMessage messageBO);

}
