/*
 * Declares the error callback that DataCallback extends, carrying a code and message.
 */
package com.syvato.notification.callback;

interface ErrorCallback {
	void onError(int errorCode, String errorMsg);
}
