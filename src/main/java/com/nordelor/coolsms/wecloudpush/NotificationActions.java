/*
 * Static helpers that push-message handling calls to open screens, web pages or a Facebook page,
 * read the unread count, clear push notifications and supply the notification channel and small
 * icon. Each method is independent and keeps no state of its own, apart from the notification
 * channel it creates. Methods that start activities add FLAG_ACTIVITY_NEW_TASK because they may be
 * called with a non-Activity Context such as a broadcast receiver's. They catch the exception
 * themselves, so a missing target activity only prints a stack trace.
 */
package com.nordelor.coolsms.wecloudpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.nordelor.coolsms.purchase.SubsPurchaseMainActivity;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.util.DialogUtils;

public class NotificationActions {

	/**
	 * Channel id that getChannelId registers and returns; notifications posted with it land in
	 * this one channel.
	 */
	public static final String PUSH_CHANNEL_ID = "push_messages";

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
			// SINGLE_TOP reuses the purchase screen if it is already on top, so it is not stacked
			// twice.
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

	/**
	 * Both getNotificationCount and getUnreadTotal return the same value from
	 * MessagingNotification.getUnreadCount().
	 */
	public static int getNotificationCount() {
		return readNotificationCount();
	}

	public static int getUnreadTotal() {
		return readNotificationCount();
	}

	private static int readNotificationCount() {
		return MessagingNotification.getUnreadCount();
	}

	/**
	 * Push notifications are posted from id 4096 up (NotificationHandler's formula), so only
	 * those are cancelled.
	 */
	public static void clearNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a NotificationManager there is nothing to cancel, so the method just returns.
		if (nm == null) {
			return;
		}
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			if (sbn.getId() >= 4096) {
				// The tag is passed with the id because a notification posted with a tag can only
				// be cancelled with that same tag.
				nm.cancel(sbn.getTag(), sbn.getId());
			}
		}
	}

	public static void openUrl(Context context, String url) {
		openUrl(context, url, false);
	}

	/**
	 * Opens the url in a browser. The app has no page of its own for web content, so inWebView
	 * opens it the same way.
	 */
	public static void openUrl(Context context, String url, boolean inWebView) {
		// Null or empty urls are ignored, so callers need not check them first.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The notification channel of push messages, made on first use. */
	public static String getChannelId(Context context) {
		// Channels exist only from API 26. Below that no channel is created, but the id is still
		// returned for the builder to use.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating the channel only when it is missing means repeated calls do not touch a
			// channel the user has already adjusted.
			if (nm != null && nm.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
				nm.createNotificationChannel(new android.app.NotificationChannel(PUSH_CHANNEL_ID, "Push messages",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		return PUSH_CHANNEL_ID;
	}

	/** The small icon of push notifications: the app's message icon. */
	public static int getDefaultIcon() {
		return MessagingNotification.getNotificationIcon();
	}

	/// open the facebook page
	public static void openFacebookPage(Context context) {
		try {
			Uri mUri = Uri.parse("fb://page/000000000000000");
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			// Targets the Facebook app directly. If it is not installed, startActivity throws and
			// the catch opens the web page instead.
			intent.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable e) {
			Uri mUri = Uri.parse("https://www.facebook.com/examplepage");
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no browser can take the fallback either, the error is ignored and nothing opens.
			try {
				context.startActivity(intent);
			} catch (Throwable t) {
			}
		}
	}
}
