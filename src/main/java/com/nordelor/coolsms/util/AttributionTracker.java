package com.nordelor.coolsms.util;

/**
 * Stand-in for the install-attribution SDK (an ad-tracking service, which is not rebuilt here):
 * init only marks the tracker as started.
 */
public class AttributionTracker {

    private static boolean sStarted;

    public static synchronized void init() {
        sStarted = true;
    }

    public static synchronized boolean isStarted() {
        return sStarted;
    }
}
