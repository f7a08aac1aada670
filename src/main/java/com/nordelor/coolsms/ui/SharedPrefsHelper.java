/*
 * Returns SharedPreferences from a Context: the default store, a named store, or the fixed
 * "common_preferences" store. Each method returns null when the Context is null.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Helpers for obtaining {@link SharedPreferences} instances.
 */
public class SharedPrefsHelper {
    public static SharedPreferences getDefaultPreferences(Context ctx) {
        if (ctx == null) {
            return null;
        }

        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * An empty or null name also gives null; named stores open in multi-process mode.
     */
    public static SharedPreferences getPreferences(Context ctx, String prefNamespace) {
        if (ctx == null || TextUtils.isEmpty(prefNamespace)) {
            return null;
        }

        return ctx.getSharedPreferences(prefNamespace, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Same as a named store with the fixed name "common_preferences".
     */
    public static SharedPreferences getCommonPreferences(Context ctx) {
        if (ctx == null) {
            return null;
        }

        return ctx.getSharedPreferences("common_preferences", Context.MODE_MULTI_PROCESS);
    }
}
