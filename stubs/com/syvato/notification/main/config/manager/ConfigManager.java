/*
 * Stand-in for the notification ad SDK's ConfigManager (outside code: ads, not rebuilt): keeps
 * the stop flag and the times of the last show and the last failure in preferences, and fetches
 * the config through ConfigRequest into ConfigCache.
 */
package com.syvato.notification.main.config.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syvato.notification.DebugConfig.Logger;
import com.syvato.notification.callback.DataCallback;
import com.syvato.notification.main.config.bean.Config;
import com.syvato.notification.main.core.NotificationSdkService;
import com.syvato.notification.util.ServiceUtils;

public class ConfigManager {

    private static final String PREFS = "notification_sdk_config";
    private static ConfigManager sInstance;
    private final SharedPreferences mPrefs;
    private final Context mContext;
    private boolean mFetching;

    private ConfigManager(Context context) {
        mContext = context;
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

    /** Clears the stop flag and starts a config fetch. */
    public void update(boolean force) {
        setStopped(false);
        fetch(force);
    }

    /**
     * Fetches the config on a worker thread when forced or when the cached one is missing or 8 hours
     * old. On the main looper, a new config replaces the cached one and the next show is rescheduled.
     */
    public synchronized void fetch(boolean force) {
        if (mFetching || (!force && !ConfigCache.getInstance(mContext).needsRefresh())) {
            return;
        }
        mFetching = true;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new ConfigRequest().request(mContext, new DataCallback() {
                    @Override
                    public void onData(final Object config) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                ConfigCache.getInstance(mContext).setConfig((Config) config);
                                fetched();
                                ServiceUtils.startServiceSafely(mContext,
                                        NotificationSdkService.getRescheduleNextNotificationIntent(mContext));
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger.d(null, "Get config fail: " + errorCode + " " + errorMsg);
                        fetched();
                    }
                });
            }
        }, "NotificationSdkConfig");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void fetched() {
        mFetching = false;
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
