package com.syvato.notification.callback;

/**
 * Notification sdk data callback.
 */
public interface DataCallback extends ErrorCallback{
	
	/**
	 * Success.
	 * @param object
	 */
	void onData(Object object);
}
