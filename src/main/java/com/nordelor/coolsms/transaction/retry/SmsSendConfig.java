package com.nordelor.coolsms.transaction.retry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.util.Loger;

/**
 * How SMS are encoded for sending (Unicode or not), and the bookkeeping of sends and failures.
 */
public class SmsSendConfig {
    private static final String TAG = "SmsSendConfig";
    private static final String PREF_FAILURE_COUNT = "pref_key_sms_send_failure_count";

    /** Data coding used when a message must go out as Unicode (UCS-2). */
    public static int unicodeType = 8;
    /** Data coding of the ICS encoded send path. */
    public static int icsType = 0;

    private static long pendingId = -1;
    private static int pendingDbSrc = -1;

    private SmsSendConfig() {
    }

    public static boolean isUnicodeEnabled(Context context) {
        return MmsConfig.isUnicodeEnabled(context);
    }

    /** Whether messages must be split and sent as Unicode. */
    public static boolean needsUnicode(Context context) {
        return isUnicodeEnabled(context);
    }

    /** Marks the row as the message handed to the radio. */
    public static synchronized void markSmsSent(Context context, long id, long threadId, int dbSrc) {
        pendingId = id;
        pendingDbSrc = dbSrc;
    }

    /** Forgets the marked message; -1, -1 forgets any. */
    public static synchronized void clearPendingMessage(long id, int dbSrc) {
        if (id == -1 || (id == pendingId && dbSrc == pendingDbSrc)) {
            pendingId = -1;
            pendingDbSrc = -1;
        }
    }

    /** Counts a message that finally failed. */
    public static void recordFailure(Context context, long msgId, long threadId, int dbSrc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(PREF_FAILURE_COUNT, prefs.getInt(PREF_FAILURE_COUNT, 0) + 1).apply();
        Loger.w(TAG, "send failed: msgId=" + msgId + " threadId=" + threadId + " dbSrc=" + dbSrc);
    }
}
