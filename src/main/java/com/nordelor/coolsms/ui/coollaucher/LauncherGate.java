package com.nordelor.coolsms.ui.coollaucher;

import android.app.Activity;
import android.content.Intent;

import com.nordelor.coolsms.util.Loger;

/**
 * The way out when the chooser clone cannot be shown: the request goes to the system, which shows
 * its own chooser with every app that handles it.
 */
public class LauncherGate {

    private static final String TAG = "LauncherGate";

    /**
     * Starts the activity's intent again without its target component. Returns whether it could
     * be started.
     */
    public static boolean clDHAndStartAll(Activity activity) {
        Intent request = activity.getIntent();
        if (request == null) {
            return false;
        }
        Intent intent = new Intent(request);
        intent.setComponent(null);
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Loger.w(TAG, "no activity handles " + intent, e);
            return false;
        }
    }
}
