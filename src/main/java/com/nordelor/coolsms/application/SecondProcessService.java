package com.nordelor.coolsms.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The keep-alive service of its process (see MmsApp.createDaemonConfigurations). It does no work
 * of its own; being started keeps the process up, and it asks to be restarted if it is killed.
 */
public class SecondProcessService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
