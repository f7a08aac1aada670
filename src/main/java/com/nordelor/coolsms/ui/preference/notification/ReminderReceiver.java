/*
 * Passes reminder broadcasts on to ReminderReceiverService and offers static helpers around one
 * shared pending alarm intent. scheduleReminder and cancelReminder are synchronized on the class,
 * so their calls never interleave.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.smspopup.KeyguardHelper;
import com.nordelor.coolsms.util.Loger;

/**
 * Forwards reminder broadcasts to ReminderReceiverService.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Shared by all callers; cancelReminder cancels it with AlarmManager and then clears it, and
     * does nothing while it is null.
     */
    private static PendingIntent reminderIntent = null;
    public static final String REMINDER_TIMES = "REMINDER_TIEMS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Redirecting the same intent keeps its extras for the service.
        intent.setClass(context, ReminderReceiverService.class);
        ReminderReceiverService.beginStartingService(context, intent);
    }

    /**
     * Cancels the pending reminder only when the app is in the foreground, the keyguard is not
     * locked and forceCancel is false; otherwise it does nothing. tims is only logged.
     */
    public static synchronized void scheduleReminder(Context context, int tims, boolean forceCancel) {
        if (Loger.isD())
            Loger.i("jdoe", "scheduleReminder count =" + tims);
        if (isNotKeyguardAndInGoSms(context) && (!forceCancel)) {
            cancelReminder(context);
        }
    }

    public static boolean isNotKeyguardAndInGoSms(Context context) {
        KeyguardHelper.initialize(context);
        return DraftStore.isAppInForeground(context) && !KeyguardHelper.isKeyguardLocked(null);
    }

    public static synchronized void cancelReminder(Context context) {
        if (reminderIntent != null) {
            if (Loger.isD())
                Loger.i("jdoe", "cancelReminder");
            AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            m.cancel(reminderIntent);
            reminderIntent.cancel();
            reminderIntent = null;
        }
    }
}
