/*
 * Stand-in for the notification ad SDK's click receiver (outside code: ads, not rebuilt): on a
 * click or a clear of the ad notification it drops the scheduler's current notification.
 */
package com.syvato.notification.main.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvato.notification.main.NotificationScheduler;

public class HandleNotificationClickBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_CLICK = "com.syvato.notification.action.HANDLE_NOTIFICATION_CLICK";
    public static final String ACTION_CLEAR = "com.syvato.notification.action.HANDLE_NOTIFICATION_CLEAR";

    private static HandleNotificationClickBroadcastReceiver sReceiver;

    public static synchronized void registerReceiver(Context context) {
        if (sReceiver != null || context == null) {
            return;
        }
        sReceiver = new HandleNotificationClickBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLICK);
        filter.addAction(ACTION_CLEAR);
        context.getApplicationContext().registerReceiver(sReceiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationScheduler.getInstance(context).clearCurrentNotification();
    }
}
