/*
 * Sets a one-shot wall-clock wakeup alarm for a PendingIntent, first cancelling any alarm that
 * matches the same intent. It returns true only when both alarm calls ran without throwing. A null
 * context returns false, and so does any exception, which is also logged and reported to
 * statistics.
 */
package com.syvato.notification.DebugConfig;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.syvato.notification.main.statistics.StatisticsReporter;

/**
 * 闹铃设置类
 * 
 */
public class AlarmScheduler
{

	public static boolean setAlarm(Context mContext, long triggerAtMillis,
			PendingIntent intent)
	{
		boolean result = false;
		
		try
		{
			if (mContext != null)
			{
				AlarmManager alarmManager = (AlarmManager) mContext
						.getSystemService(Context.ALARM_SERVICE);

				alarmManager.cancel(intent);

				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
						intent);
				
				result = true;
			}
			else
			{
				Logger.d(null, "Set alarm fail: context is null.");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Logger.d(null, "Set alarm fail: " + e.toString());
			
			StatisticsReporter.reportCatchException(mContext, "setAlarm", e.toString(), "");
		}
		
		return result;
	}

}
