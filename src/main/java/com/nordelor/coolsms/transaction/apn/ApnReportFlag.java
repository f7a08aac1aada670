/*
 * Keeps one boolean in the default shared preferences under KEY. apply writes to disk in the
 * background, but a read right after setReported already sees the new value in memory.
 */
package com.nordelor.coolsms.transaction.apn;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether "no APN found" was already reported, so it is reported once.
 */
public class ApnReportFlag {
    private static final String KEY = "pref_key_apn_not_found_reported";

    private ApnReportFlag() {
    }

    public static boolean isReported(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void setReported(Context context, boolean reported) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, reported).apply();
    }
}
