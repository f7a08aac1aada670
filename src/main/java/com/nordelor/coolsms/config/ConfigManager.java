package com.nordelor.coolsms.config;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Keeps the current screen configuration of the process (orientation, size, density) so that
 * screens can lay themselves out for it; the application hands on every change.
 */
public class ConfigManager {

    private static ConfigManager sInstance;

    private final Context context;
    private final Configuration current = new Configuration();

    private ConfigManager(Context context) {
        this.context = context;
        current.setTo(context.getResources().getConfiguration());
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static synchronized ConfigManager getInstance() {
        return sInstance;
    }

    public void applyConfiguration(Configuration newConfig) {
        synchronized (current) {
            current.setTo(newConfig);
        }
    }

    public Configuration getConfiguration() {
        synchronized (current) {
            return new Configuration(current);
        }
    }

    public boolean isLandscape() {
        synchronized (current) {
            return current.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    }
}
