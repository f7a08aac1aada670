package com.nordelor.coolsms.util;

import android.util.Log;

import java.util.ArrayList;

/**
 * The app's log: hands each line to android.util.Log at or above the current level and,
 * while debugging is on, keeps the lines in memory so that the statistics upload can send
 * them ({@link #gf()}) and drop what was sent ({@link #rf()}).
 */
public class Loger {

    private static final int MAX_CACHED = 1000;

    private static int sLevel = Log.INFO;
    private static boolean sDebug = false;
    private static final ArrayList<String> sCache = new ArrayList<String>();
    private static int sSent = 0;

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    /** Debug output is wanted. */
    public static boolean isD() {
        return sDebug || sLevel <= Log.DEBUG;
    }

    /** Timing output is wanted. */
    public static boolean isT() {
        return sDebug && sLevel <= Log.VERBOSE;
    }

    public static boolean isLoggable(String tag, int level) {
        return level >= sLevel || Log.isLoggable(tag, level);
    }

    public static void startDebug() {
        sDebug = true;
    }

    public static void stopDebug() {
        sDebug = false;
    }

    /** The lines kept since the last {@link #rf()}. */
    public static ArrayList gf() {
        synchronized (sCache) {
            sSent = sCache.size();
            return new ArrayList<String>(sCache);
        }
    }

    /** Removes the lines that the last {@link #gf()} handed out. */
    public static void rf() {
        synchronized (sCache) {
            sCache.subList(0, Math.min(sSent, sCache.size())).clear();
            sSent = 0;
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        println(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        println(Log.WARN, tag, "", tr);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        if (priority < sLevel && !sDebug) {
            return;
        }
        String line = msg == null ? "" : msg;
        if (tr != null) {
            line = line + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag == null ? "Loger" : tag, line);
        if (sDebug) {
            synchronized (sCache) {
                if (sCache.size() >= MAX_CACHED) {
                    sCache.remove(0);
                    sSent = Math.max(0, sSent - 1);
                }
                sCache.add(System.currentTimeMillis() + " " + tag + ": " + line);
            }
        }
    }
}
