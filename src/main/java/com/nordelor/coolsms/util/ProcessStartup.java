package com.nordelor.coolsms.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * Notes the start of an app process: when, and which process it is.
 */
public class ProcessStartup {

    private static final String TAG = "ProcessStartup";

    private static long sStartElapsed;
    private static String sProcessName;

    public static synchronized void start(Context context) {
        sStartElapsed = SystemClock.elapsedRealtime();
        sProcessName = ChannelConfig.getInstance().getProcessName();
        Loger.i(TAG, "process started: " + sProcessName);
    }

    /** Milliseconds since start(). */
    public static synchronized long getUptime() {
        return sStartElapsed == 0 ? 0 : SystemClock.elapsedRealtime() - sStartElapsed;
    }
}
