package com.nordelor.coolsms.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The keep-alive receiver of its process: any broadcast it gets starts the process's service.
 */
public class SecondProcessReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			context.startService(new Intent(context, SecondProcessService.class));
		} catch (RuntimeException e) {
			// A background start is refused on newer systems; the process is up anyway.
		}
	}
}
