/*
 * Starts a service while catching any exception, returning true only when startService returned
 * without throwing; null inputs or failures are logged and yield false.
 */
package com.syvato.notification.util;

import android.content.Context;
import android.content.Intent;

import com.syvato.notification.DebugConfig.Logger;

public class ServiceUtils {

	public static boolean startServiceSafely(Context context, Intent intent) {
		boolean result = false;

		if (context != null && intent != null) {
			try {
				context.startService(intent);
				result = true;
			} catch (Exception e) {
				Logger.e(null, "Start service fail: e = " + e.toString());
			}
		} else {
			Logger.e(null, "Start service fail: context or intent is null");
		}

		return result;
	}
}
