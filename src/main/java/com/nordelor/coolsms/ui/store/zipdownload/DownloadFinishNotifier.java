/*
 * Passes "download finished" events as broadcasts carrying a package name. notifyFinished() sends
 * an intent with a fixed action and the package name as an extra. Each listener is wrapped in a
 * FinishReceiver that filters on that action and hands the extra to onFinish(). The static map
 * ties each listener to its receiver, so register() and unregister() must be called with the same
 * listener object.
 */
package com.nordelor.coolsms.ui.store.zipdownload;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

public class DownloadFinishNotifier {

	private static final String ACTION_FINISH = "com.nordelor.coolsms.themedetail.downloadfinish";
	private static final String INTENT_PACKAGE = "package_name";
	private static class FinishReceiver extends BroadcastReceiver {

		FinishListener listener;

		FinishReceiver(FinishListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && TextUtils.equals(intent.getAction(), ACTION_FINISH)) {
				final String packageName = intent.getStringExtra(INTENT_PACKAGE);
				listener.onFinish(packageName);
			}

		}
	}

	/**
	 * Keyed by listener, so a second register() with the same listener finds its receiver and
	 * registers nothing new; unregister() uses it to find the receiver to remove.
	 */
	public static HashMap receivers = new HashMap();

	/**
	 * The receiver is registered on the given activity, so the listener is called on that app's
	 * main thread; any Throwable, including a failed registration, is swallowed.
	 */
	public static void register(Activity activty, FinishListener listener) {
		try {
			FinishReceiver receiver = (FinishReceiver) receivers.get(listener);
			if (receiver == null) {
				receiver = new FinishReceiver(listener);
				receivers.put(listener, receiver);

				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_FINISH);
				// From Android 14 an app-internal receiver must be registered as not exported.
				if (Build.VERSION.SDK_INT >= 33) {
					activty.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					activty.registerReceiver(receiver, filter);
				}
			}
		} catch (Throwable  t) {
		}
	}

	/**
	 * The entry is removed before unregistering, so a listener that was never registered does
	 * nothing here.
	 */
	public static void unregister(Activity activty, FinishListener listener) {
		try {
			FinishReceiver receiver = (FinishReceiver) receivers.remove(listener);
			if (receiver != null) {
				activty.unregisterReceiver(receiver);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * The intent names no package or component, so it reaches every registered receiver whose
	 * filter has this action.
	 */
	public static void notifyFinished(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_FINISH);
	    intent.putExtra(INTENT_PACKAGE, packageName);
		context.sendBroadcast(intent);
	}
	public interface FinishListener {
		public void onFinish(String packageName);
	}
}
