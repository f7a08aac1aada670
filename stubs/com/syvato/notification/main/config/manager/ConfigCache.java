/*
 * Stand-in for the notification ad SDK's ConfigCache (outside code: ads, not rebuilt): the last
 * Config that ConfigManager fetched, and when it came.
 */
package com.syvato.notification.main.config.manager;

import android.content.Context;

import com.syvato.notification.main.config.bean.Config;

public class ConfigCache {

    private static final long VALID_MS = 28800000L;
    private static ConfigCache sInstance;
    private Config mConfig;
    private long mLastUpdateTime;

    public static synchronized ConfigCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigCache();
        }
        return sInstance;
    }

    public synchronized void reset() {
        mConfig = null;
        mLastUpdateTime = 0;
    }

    public synchronized boolean needsRefresh() {
        return mConfig == null || System.currentTimeMillis() - mLastUpdateTime >= VALID_MS;
    }

    public synchronized long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public synchronized Config getConfig() {
        return mConfig;
    }

    public synchronized void setConfig(Config config) {
        mConfig = config;
        mLastUpdateTime = System.currentTimeMillis();
    }
}
