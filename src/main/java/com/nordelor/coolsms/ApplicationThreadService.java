package com.nordelor.coolsms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.nordelor.coolsms.util.Loger;

/**
 * Start-up work of the application that runs outside onCreate: on MMS_THREAD_START_ACTION it asks
 * the SMS sending service to send what is still queued from an earlier run. Started through
 * beginStartingService, which holds a wake lock until the service has handed the work on.
 */
public class ApplicationThreadService extends Service {

    private static final String TAG = "ApplicationThreadService";

    public static final String MMS_THREAD_START_ACTION = AppConstants.actionPrefix + ".MMS_THREAD_START";
    /** Action that the SMS sending receiver answers by sending the first queued message. */
    private static final String ACTION_SEND_MESSAGE = AppConstants.actionPrefix + ".transaction.SEND_MESSAGE";

    private static final Object sLock = new Object();
    private static PowerManager.WakeLock sWakeLock;

    /** Starts the service with a partial wake lock held until it has run. */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (sLock) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    sWakeLock.setReferenceCounted(false);
                }
            }
            if (sWakeLock != null) {
                sWakeLock.acquire(60 * 1000L);
            }
        }
        try {
            context.startService(intent);
        } catch (Exception e) {
            // A background start may be refused; the queued messages go out with the next send.
            Loger.w(TAG, "cannot start", e);
            finishStartingService();
        }
    }

    private static void finishStartingService() {
        synchronized (sLock) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && MMS_THREAD_START_ACTION.equals(intent.getAction())) {
                Intent send = new Intent(ACTION_SEND_MESSAGE);
                send.setPackage(getPackageName());
                sendBroadcast(send);
            }
        } finally {
            finishStartingService();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
