package com.nordelor.coolsms.transaction.apn;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Counts the MMS retries made while long SMS splitting is allowed.
 */
public class SmsSplitSwitcher {
    private static final String KEY = "pref_key_mms_split_retry_count";

    private SmsSplitSwitcher() {
    }

    public static void onRetry(Context context) {
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putInt(KEY, p.getInt(KEY, 0) + 1).apply();
    }
}
