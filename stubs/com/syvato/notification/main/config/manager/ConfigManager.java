/*
 * Stand-in for the notification ad SDK's ConfigManager (outside code: ads, not rebuilt): keeps
 * the stop flag and the times of the last show and the last failure in preferences.
 */
package com.syvato.notification.main.config.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {

    private static final String PREFS = "notification_sdk_config";
    private static ConfigManager sInstance;
    private final SharedPreferences mPrefs;

    private ConfigManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public void setStopped(boolean stopped) {
        mPrefs.edit().putBoolean("stopped", stopped).apply();
    }

    public boolean isStopped() {
        return mPrefs.getBoolean("stopped", false);
    }

    /** Starts a config fetch. The ad config server is not rebuilt: only the stop flag changes. */
    public void update(boolean force) {
        setStopped(false);
    }

    public long getLastShowTime() {
        return mPrefs.getLong("lastShowTime", 0L);
    }

    public void setLastShowTime(long time) {
        mPrefs.edit().putLong("lastShowTime", time).apply();
    }

    public long getLastFailTime() {
        return mPrefs.getLong("lastFailTime", 0L);
    }

    public void setLastFailTime(long time) {
        mPrefs.edit().putLong("lastFailTime", time).apply();
    }
}
