package com.nordelor.coolsms.wecloudpush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nordelor.coolsms.purchase.SubsPurchaseMainActivity;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.util.DialogUtils;

public class NotificationActions {

	public static void showDialog(Context context, String messageId, boolean showAd) {
		DialogUtils.showDialog(context, messageId, showAd);
	}

	/**
	 * 启动Subs Purchase页面
	 */
	public static void startSubsPurchase(Context context, int from) {
		try {
			Intent intent = new Intent(context, SubsPurchaseMainActivity.class);
			intent.putExtra("from", from);
			// NEW_TASK lets callers with a non-activity context, such as receivers, start the
			// page; SINGLE_TOP reuses an instance already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("request_result", false);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onMessageAction(Context context, String phoneNumber) {
	}

	public static void notifyChange(Context context, int unReadCount) {

	}

	public static int getNotificationCount() {
		return readNotificationCount();
	}

	/**
	 * Same value as getNotificationCount.
	 */
	public static int getUnreadTotal() {
		return readNotificationCount();
	}

	private static int readNotificationCount() {
		return MessagingNotification.getUnreadCount();
	}

	/// open the facebook page
	public static void openFacebookPage(Context context) {
		// Tries the Facebook app first; if it is missing or fails, the web page opens in a
		// browser, and a failure there is ignored.
		try {
			Uri mUri = Uri.parse("fb://page/000000000000000");
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable e) {
			Uri mUri = Uri.parse("https://www.facebook.com/examplepage");
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Throwable t) {
			}
		}
	}
}
