package com.nordelor.coolsms.wecloudpush.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * Browser strategy for weCloud push message. Opens the message url in a browser.
 * 
 */
class BrowseAction extends ActionBase {
	@Override
	public void execute(Context context, PushMessage messageBO) {
		Uri uri = Uri.parse(messageBO.getActionParam());
		// Type "2" messages use their backup url instead of the main url.
		if ("2".equals(messageBO.getDType())) {
			uri = Uri.parse(messageBO.getActionParamRight());
		}

		// url without scheme: assume http
		if (TextUtils.isEmpty(uri.getAuthority())) {
			uri = Uri.parse("http://" + uri.toString());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Needed to start an activity from a context that isn't an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
