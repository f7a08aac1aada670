/*
 * Thin wrappers over the default shared preferences for three boolean flags. Each getter defaults
 * to false, so a fresh install reads SIF as off and the dual-SIM check as not run.
 */
package com.nordelor.coolsms.transaction.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Sending settings kept in the preferences: the send-issue fix (SIF) switch, the Unicode tip, and
 * whether the dual-SIM check has run.
 */
public class SifSettings {
    private static final String KEY_SIF = "pref_key_sif_enabled";
    private static final String KEY_DUAL_SIM_CHECKED = "pref_key_dual_sim_checked";
    private static final String KEY_UNICODE_TIP = "pref_key_unicode_tip_shown";

    private SifSettings() {
    }

    /**
     * Each call fetches the default preferences again, and the framework caches that instance per
     * file, so this is cheap.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSifEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SIF, false);
    }

    public static void setSifEnabled(Context context, boolean enabled) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isSifEnabled already sees the new value.
        prefs(context).edit().putBoolean(KEY_SIF, enabled).apply();
    }

    public static boolean isEnabled(Context context) {
        return isSifEnabled(context);
    }

    public static boolean isDualSimChecked(Context context) {
        return prefs(context).getBoolean(KEY_DUAL_SIM_CHECKED, false);
    }

    public static void setDualSimChecked(Context context, boolean checked) {
        prefs(context).edit().putBoolean(KEY_DUAL_SIM_CHECKED, checked).apply();
    }

    public static void setUnicodeTipShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_UNICODE_TIP, shown).apply();
    }
}
