/*
 * Gates Android debug logging behind a process-wide static flag that starts off, so nothing is
 * written until setEnabled(true) is called. Each level method tags the entry with the caller's
 * simple class name, or with "NotificationSDK" when the class is null.
 */
package com.syvato.notification.DebugConfig;

import android.util.Log;

public class Logger
{
	private static boolean enabled = false;
	
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}
	
	@SuppressWarnings("rawtypes")
	public static void d(Class clazz, String message)
	{
		if (enabled)
		{
			Log.d(clazz != null ? clazz.getSimpleName() : "NotificationSDK", format(message));
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void i(Class clazz, String message)
	{
		if (enabled)
		{
			Log.i(clazz != null ? clazz.getSimpleName() : "NotificationSDK", format(message));
		}
	}

	@SuppressWarnings("rawtypes")
	public static void e(Class clazz, String message)
	{
		if (enabled)
		{
			Log.e(clazz != null ? clazz.getSimpleName() : "NotificationSDK", format(message));
		}
	}
	
	private static String format(String message)
	{
		// Wraps the text in dashes, e.g. "x" becomes "------ x ------".
		return "------ " + message + " ------";
	}
	
}
