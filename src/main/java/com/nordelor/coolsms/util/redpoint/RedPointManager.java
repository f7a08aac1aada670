package com.nordelor.coolsms.util.redpoint;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordelor.coolsms.MmsApp;

/**
 * The red dot on the theme store button. A new install has a red point; it counts as read once
 * the user opened the store. Both flags are kept in the preferences file "red_point".
 */
public class RedPointManager {

    private static final String PREFS = "red_point";
    private static final String KEY_READ = "read";
    private static final String KEY_GLOBAL_READ = "global_read";

    private static RedPointManager sInstance;

    private final SharedPreferences prefs;

    private RedPointManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized RedPointManager getInstance() {
        if (sInstance == null) {
            sInstance = new RedPointManager(MmsApp.getApplication());
        }
        return sInstance;
    }

    /** There is something new to show a red point for, unless it was read everywhere. */
    public static boolean hasRedPoint() {
        return !getInstance().prefs.getBoolean(KEY_GLOBAL_READ, false);
    }

    public boolean isRead() {
        return prefs.getBoolean(KEY_READ, false);
    }

    public void setRead(boolean read) {
        prefs.edit().putBoolean(KEY_READ, read).commit();
    }

    public void setGlobalRead(boolean read) {
        prefs.edit().putBoolean(KEY_GLOBAL_READ, read).commit();
    }
}
