/*
 * Stand-in for the purchase-attribution tracker (outside code: ad attribution, not rebuilt):
 * it counts the events the app reports in its own preferences and sends nothing.
 */
package com.nordelor.tracking.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseTracker {

    private static final String PREFS = "purchase_tracker";

    private static void count(Context context, String event) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putInt(event, sp.getInt(event, 0) + 1).apply();
    }

    public static void init(Context context) {
        count(context, "init");
    }

    public static void trackSvip(Context context) {
        count(context, "svip");
    }

    public static void reportSvip(Context context) {
        count(context, "svip_report");
    }

    public static void trackSuccess(Context context) {
        count(context, "success");
    }

    public static void trackPurchases(Context context) {
        count(context, "purchases");
    }

    /** How often an event was reported. */
    public static int getCount(Context context, String event) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(event, 0);
    }
}
