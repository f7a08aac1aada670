/*
 * Stand-in for the charge-locker plug-in (outside code: an ad screen shown while charging, not
 * rebuilt). It keeps the settings the app hands it and the user's on/off switch in
 * preferences, and never shows a screen; the switch is never offered to the user.
 */
package com.evrotia.commerce.dyload.pl.chargelocker;

import android.content.Context;

public class ChargeLockerAPI {

    private static final String PREFS = "charge_locker";

    private static boolean sShowLog;
    private static boolean sInited;

    public static void setShowLog(Context context, boolean show) {
        sShowLog = show;
    }

    public static void initAPI(Context context, CLProductType type, String googleAdId, long installTime,
            int dataChannel, String buyChannel, String entranceId, int channel, String productId) {
        sInited = true;
        setBuychannel(context, type, buyChannel);
    }

    public static boolean isInited() {
        return sInited;
    }

    public static void setBuychannel(Context context, CLProductType type, String buyChannel) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("buychannel_" + type, buyChannel).apply();
    }

    public static boolean getLockerSwitch(Context context, CLProductType type, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("switch_" + type + id, false);
    }

    public static void setLockerSwitch(Context context, CLProductType type, String id, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("switch_" + type + id, on).apply();
    }

    public static boolean canShowUserLockerSwitch(Context context) {
        return false;
    }
}
