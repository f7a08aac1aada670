/*
 * Stand-in for the notification ad SDK's service (outside code: ads, not rebuilt): "start" fetches
 * the config when it is due, "start" and "reschedule" plan the next ad notification from the
 * cached config; "showNotification" shows the slot carried in the intent.
 */
package com.syvato.notification.main.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syvato.notification.main.NotificationScheduler;
import com.syvato.notification.main.config.bean.NotificationConfig;
import com.syvato.notification.main.config.manager.ConfigCache;
import com.syvato.notification.main.config.manager.ConfigManager;
import com.syvato.notification.util.ParcelUtils;

public class NotificationSdkService extends Service {

    public static final String ACTION_START = "startNotificationSdk";
    public static final String ACTION_RESCHEDULE = "rescheduleNextNotification";
    public static final String ACTION_SHOW = "showNotification";
    private static final long GET_CONFIG_AGAIN_MS = 28800000L;

    public static Intent getStartNotificationSdkIntent(Context context) {
        Intent intent = new Intent(context, NotificationSdkService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent getRescheduleNextNotificationIntent(Context context) {
        Intent intent = new Intent(context, NotificationSdkService.class);
        intent.setAction(ACTION_RESCHEDULE);
        return intent;
    }

    /** Plans another start, and so another config look-up, GET_CONFIG_AGAIN_MS from now. */
    public static void scheduleGetConfigAgain(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0, getStartNotificationSdkIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (am != null) {
            am.set(AlarmManager.RTC, System.currentTimeMillis() + GET_CONFIG_AGAIN_MS, pi);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        NotificationScheduler scheduler = NotificationScheduler.getInstance(this);
        if (ACTION_SHOW.equals(action)) {
            byte[] bytes = intent.getByteArrayExtra("notificationConfig");
            if (bytes != null) {
                scheduler.showNotification((NotificationConfig) ParcelUtils.fromBytes(bytes,
                        NotificationConfig.CREATOR));
            }
        } else if (ACTION_START.equals(action) || ACTION_RESCHEDULE.equals(action)) {
            if (ACTION_START.equals(action)) {
                ConfigManager.getInstance(this).fetch(false);
            }
            scheduler.scheduleNextNotification(ConfigCache.getInstance(this).getConfig());
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
