/*
 * Stand-in for the commerce SDK's SystemUtils (outside code): device facts (Android id, country,
 * and a made-up device id kept in the app's preferences).
 */
package com.evrotia.commerce.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

public class SystemUtils {

    private static final String PREFS = "commerce_sdk_system";
    private static final String KEY_VIRTUAL_IMEI = "virtual_imei";

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The SIM's country code, else the locale's, in lower case. */
    public static String getLocal(Context context) {
        String country = null;
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    country = tm.getSimCountryIso();
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toLowerCase(Locale.US);
    }

    /** A random device id, made once and kept. */
    public static synchronized String getVirtualIMEI(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_VIRTUAL_IMEI, null);
        if (id == null) {
            long bits = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
            id = String.valueOf(bits);
            if (id.length() > 15) {
                id = id.substring(0, 15);
            }
            sp.edit().putString(KEY_VIRTUAL_IMEI, id).commit();
        }
        return id;
    }
}
