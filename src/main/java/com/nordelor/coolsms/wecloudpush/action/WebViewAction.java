/*
 * Handles action type "2": takes the action parameter, or the right-hand parameter when the
 * display type is "2", and opens it through NotificationActions.openUrl.
 */
package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.NotificationActions;
import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message webview strategy class. Opens the message url.
 * 
 */
class WebViewAction extends ActionBase {
	@Override
	public void execute(Context context, PushMessage messageBO) {
		String url = messageBO.getActionParam();
		if ("2".equals(messageBO.getDType())) {
			url = messageBO.getActionParamRight();
		}
		NotificationActions.openUrl(context, url, false);
	}
}
