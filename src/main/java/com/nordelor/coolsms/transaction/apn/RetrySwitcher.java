package com.nordelor.coolsms.transaction.apn;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Counts the MMS retries that switched to another APN or HTTP params.
 */
public class RetrySwitcher {
    private static final String KEY = "pref_key_mms_retry_switch_count";

    private RetrySwitcher() {
    }

    public static void onRetry(Context context) {
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putInt(KEY, p.getInt(KEY, 0) + 1).apply();
    }
}
