/*
 * Stand-in for the notification ad SDK's NotificationCounter (outside code: ads, not rebuilt):
 * counts the notifications shown today and allows the SDK to start while the day's count is
 * under the limit.
 */
package com.syvato.notification.main.core.counter;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationCounter {

    private static final String PREFS = "notification_sdk_counter";
    private static final int MAX_PER_DAY = 3;

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static int count(SharedPreferences sp) {
        return today().equals(sp.getString("day", null)) ? sp.getInt("count", 0) : 0;
    }

    public static synchronized void increase(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("day", today()).putInt("count", count(sp) + 1).apply();
    }

    public static synchronized boolean isAllowed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return count(sp) < MAX_PER_DAY;
    }
}
