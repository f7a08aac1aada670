/*
 * Holds one process-wide statistics SDK instance, created on the first getInstance call with the
 * context given then and a threshold of 2, and forwards a listener to it. Later calls ignore their
 * context argument, and a null context on the first call throws.
 */
package com.syvato.notification.stat;

import android.content.Context;

import com.gau.statistics.sdk.StatisticsSdk;
import com.gau.statistics.sdk.listener.StatisticsListener;

public class StatisticsManager2
{
	private static volatile StatisticsManager2 instance;
	private StatisticsSdk sdk;
	private Context context;
	
	private StatisticsManager2(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("Context can not be null.");
		}
		
		this.context = context;
		
		sdk = new StatisticsSdk(this.context);
		sdk.setThreshold(2);
	}
	
	public static StatisticsManager2 getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (StatisticsManager2.class)
			{
				if (instance == null)
				{
					instance = new StatisticsManager2(context);
				}
			}
		}
		return instance;
	}
	
	public void setListener(StatisticsListener listener)
	{
		if (sdk != null)
		{
			sdk.setListener(listener);
		}
	}
}
