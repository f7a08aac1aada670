/*
 * Reads and writes one MMSC address in the app's default preferences, going through the
 * application context so callers need no Context.
 */
package com.nordelor.coolsms.transaction.apn;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.MmsApp;

/**
 * The MMSC address kept for carriers whose MMSC moves after the first use.
 */
public class MmscOverride {
    private static final String KEY = "pref_key_mmsc_override";
    private static final String DEFAULT_MMSC = "http://mms.plspictures.com";

    private MmscOverride() {
    }

    public static String get() {
        Context context = MmsApp.getApplication();
        // Returns the built-in address until set stores one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, DEFAULT_MMSC);
    }

    public static void set(String mmsc) {
        Context context = MmsApp.getApplication();
        // Passing null removes the key, so get returns the default again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, mmsc).apply();
    }
}
