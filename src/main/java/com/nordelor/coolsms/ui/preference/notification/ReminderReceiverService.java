/*
 * Keeps the device awake from a reminder broadcast until the new-message notification has been
 * posted again. beginStartingService takes a shared partial wake lock and then starts the service.
 * onStartCommand queues the refresh on a worker thread created in onCreate, and when the refresh
 * ends, failed or not, finishStartingService stops that start and may let the lock go.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.util.Loger;

/**
 * Handles a reminder broadcast: posts the new-message notification again so unread messages are
 * brought back to the user's attention. The device is kept awake from the broadcast until the
 * service has done its work.
 */
public class ReminderReceiverService extends Service {

    private static final Object LOCK = new Object();
    private static PowerManager.WakeLock sWakeLock;

    private Handler workHandler;
    private HandlerThread workThread;

    /** Holds a wake lock and starts the service with the given intent. */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "coolsms:reminder");
                // Not reference counted, so one release drops the lock however many starts
                // acquired it.
                sWakeLock.setReferenceCounted(false);
            }
            // The 60-second timeout lets the lock expire by itself if the work never finishes;
            // taking it before startService covers the gap until onStartCommand runs.
            sWakeLock.acquire(60 * 1000L);
            context.startService(intent);
        }
    }

    private static void finishStartingService(Service service, int startId) {
        synchronized (LOCK) {
            // stopSelfResult is true only for the latest start id, so the lock is released only
            // when no later start is still waiting; earlier starts leave it held.
            if (service.stopSelfResult(startId) && sWakeLock != null) {
                sWakeLock.release();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workThread = new HandlerThread("ReminderReceiverService");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagingNotification.refreshNotifications(ReminderReceiverService.this, true, false, 0);
                } catch (Throwable e) {
                    Loger.e("ReminderReceiverService", "reminder failed", e);
                } finally {
                    finishStartingService(ReminderReceiverService.this, startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        workThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
