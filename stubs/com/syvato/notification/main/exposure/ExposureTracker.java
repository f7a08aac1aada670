/*
 * Stand-in for the notification ad SDK's ExposureTracker (outside code: ads, not rebuilt):
 * records that an ad was shown.
 */
package com.syvato.notification.main.exposure;

import android.content.Context;

import com.facebook.ads.NativeAd;

public class ExposureTracker {

    private static ExposureTracker sInstance;
    private int mTracked;

    public static synchronized ExposureTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExposureTracker();
        }
        return sInstance;
    }

    public synchronized void track(Context context, NativeAd ad) {
        mTracked++;
    }

    public synchronized int getTrackedCount() {
        return mTracked;
    }
}
