package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.provider.Settings;
import android.widget.Toast;

import com.nordelor.coolsms.R;

/**
 * Warns when the developer option "don't keep activities" is on: the lock screens of the private
 * box then lose their caller. enabled tells other screens that the option was found on.
 */
public class DevSettingsTip {

    public static boolean enabled = false;

    /** Reads the option and shows the tip when it is on. */
    public static void show(Activity activity) {
        enabled = isAlwaysFinishActivities(activity);
        if (enabled) {
            Toast.makeText(activity, R.string.dev_settings_always_finish_tip, Toast.LENGTH_LONG).show();
        }
    }

    public static void showTip(Activity activity) {
        show(activity);
    }

    private static boolean isAlwaysFinishActivities(Activity activity) {
        try {
            return Settings.Global.getInt(activity.getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
