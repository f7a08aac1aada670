package com.nordelor.coolsms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Hands sent results, send requests, service-state changes and the boot broadcast on to
 * SmsReceiverService, holding a wake lock until the service has handled them.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final Object sStartingServiceSync = new Object();
    private static PowerManager.WakeLock sStartingService;
    private static SmsReceiver sInstance;

    public static synchronized SmsReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new SmsReceiver();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SmsReceiverService.class);
        // The service reads the radio's result of a sent message from this extra.
        intent.putExtra("result", getResultCode());
        beginStartingService(context, intent);
    }

    /** Starts the service with a partial wake lock held until finishStartingService. */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (sStartingServiceSync) {
            if (sStartingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsReceiver:StartingService");
                sStartingService.setReferenceCounted(false);
            }
            sStartingService.acquire(60 * 1000L);
            context.startService(intent);
        }
    }

    /** Stops the service if this was its last start, and then releases the wake lock. */
    public static void finishStartingService(Service service, int startId) {
        synchronized (sStartingServiceSync) {
            if (sStartingService != null && service.stopSelfResult(startId)) {
                sStartingService.release();
            }
        }
    }
}
