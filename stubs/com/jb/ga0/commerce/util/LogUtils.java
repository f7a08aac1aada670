/*
 * Stand-in for the commerce SDK's LogUtils (outside code): a switchable log that hands on to
 * android.util.Log.
 */
package com.jb.ga0.commerce.util;

import android.util.Log;

public class LogUtils {

    private static final String DEFAULT_TAG = "commerce";

    /** Logging on or off; callers test it before building a message. */
    public static boolean sIsLog = false;

    public static boolean isShowLog() {
        return sIsLog;
    }

    public static void setShowLog(boolean show) {
        sIsLog = show;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sIsLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (sIsLog) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sIsLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (sIsLog) {
            Log.i(tag, String.valueOf(msg), t);
        }
    }

    public static void w(String tag, String msg) {
        if (sIsLog) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (sIsLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sIsLog) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }
}
