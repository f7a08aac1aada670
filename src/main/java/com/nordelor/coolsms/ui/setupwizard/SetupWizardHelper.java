/*
 * Static helpers that decide whether the default-SMS setup still needs doing and act on it.
 * isSetupComplete is the test the other methods build on, and requestDefaultSms and
 * consumeDefaultDialogFlag act only while it returns false. Each method falls back to the
 * application context when given null.
 */
package com.nordelor.coolsms.ui.setupwizard;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.util.SmsCompat;

/**
 * This is the helper class for all methods of setup wizard to use
 */
public class SetupWizardHelper {
    public static void clearDefaultNotification(Context context) {
        if (context == null) {
            context = MmsApp.getApplication().getApplicationContext();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 6000. Cancelling an id that is not currently
        // shown has no effect.
        nm.cancel(6000);
    }

    public static boolean isSetupComplete(Context context) {
        if (context == null) {
            context = MmsApp.getApplication().getApplicationContext();
        }
        // Setup counts as complete unless SmsCompat.isKitKat() holds and isDefaultSmsDisabled()
        // does not. Only in that case does being the default SMS app decide the result.
        if (!(SmsCompat.isKitKat() && !SmsCompat.isDefaultSmsDisabled())) {
            return true;
        }
        return SmsCompat.isDefaultSms(context);
    }

    public static boolean requestDefaultSms(Context context) {
        if (context == null) {
            context = MmsApp.getApplication().getApplicationContext();
        }
        if (!isSetupComplete(context)) {
            SmsCompat.requestDefaultSms(context);
            return true;
        }
        return false;
    }

    public static boolean consumeDefaultDialogFlag(Context context) {
        if (context == null) {
            context = MmsApp.getApplication().getApplicationContext();
        }
        boolean result = false;
        if (!isSetupComplete(context)) {
            SharedPreferences prefs = SharedPrefsHelper.getDefaultPreferences(context);
            // The flag defaults to true and is cleared on its first read. While setup is
            // incomplete, the first call returns true and every later call returns false.
            result = prefs.getBoolean("pref98_key_set_as_default_dialog_show", true);
            if (result) {
                prefs.edit().putBoolean("pref98_key_set_as_default_dialog_show", false).commit();
            }
        }
        return result;
    }
}
