package com.nordelor.coolsms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordelor.coolsms.app.AppBaseApplication;

import java.util.Locale;

/**
 * Facts about the device: maker and model flags, telephony type and country, which SMS/MMS
 * provider columns and behaviours the platform has. init() reads them once per process.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /** An APN the device model is known to need; see getLocalApn. */
    public static class LocalApn {
        public String mmsc;
        public String proxy;
        public int port = -1;

        public LocalApn(String mmsc, String proxy, int port) {
            this.mmsc = mmsc;
            this.proxy = proxy;
            this.port = port;
        }
    }

    /** Platform types: 1 GSM status semantics, 2 CDMA (status given as bits). */
    public static final int PLATFORM_GSM = 1;
    public static final int PLATFORM_CDMA = 2;

    private static boolean sInited;
    private static int sPhoneType = TelephonyManager.PHONE_TYPE_NONE;
    private static String sCountryCode = "";
    private static String sOperator = "";

    private static Context context() {
        return AppBaseApplication.getInstance();
    }

    public static synchronized void init() {
        if (sInited) {
            return;
        }
        Context ctx = context();
        if (ctx == null) {
            return;
        }
        sInited = true;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                sPhoneType = tm.getPhoneType();
                String iso = tm.getSimCountryIso();
                if (TextUtils.isEmpty(iso)) {
                    iso = tm.getNetworkCountryIso();
                }
                sCountryCode = iso == null ? "" : iso.toLowerCase(Locale.US);
                String op = tm.getSimOperatorName();
                sOperator = op == null ? "" : op.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            Loger.w(TAG, "init", e);
        }
        if (TextUtils.isEmpty(sCountryCode)) {
            sCountryCode = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        }
    }

    private static String manufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    private static String model() {
        return Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
    }

    // ---- identity ----

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }

    public static String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + "||" + Build.MODEL + "||" + Build.VERSION.RELEASE + "||" + Build.VERSION.SDK_INT;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** ISO country code of the SIM (or network, or locale), lower case. */
    public static String getCountryCode() {
        init();
        return sCountryCode;
    }

    /** TelephonyManager phone type. */
    public static int getPhoneType() {
        init();
        return sPhoneType;
    }

    public static int getPlatformType() {
        return getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? PLATFORM_CDMA : PLATFORM_GSM;
    }

    // ---- makers and carriers ----

    public static boolean isOppo() {
        return manufacturer().contains("oppo");
    }

    public static boolean isLgMs770() {
        return model().contains("ms770");
    }

    public static boolean isMetroPcs(Context context) {
        init();
        return sOperator.contains("metropcs");
    }

    public static boolean isSprint() {
        init();
        return sOperator.contains("sprint");
    }

    public static boolean isVerizon() {
        init();
        return sOperator.contains("verizon");
    }

    public static boolean isTracfone() {
        init();
        return sOperator.contains("tracfone");
    }

    /** Known APN of the carriers above, used when no other source gives one. */
    public static LocalApn getLocalApn() {
        if (isSprint()) {
            return new LocalApn("http://mms.sprintpcs.com", null, -1);
        }
        if (isVerizon()) {
            return new LocalApn("http://mms.vtext.com/servlets/mms", null, -1);
        }
        return null;
    }

    /** Whether the build sets the MMS properties (mmsc url) as system properties. */
    public static boolean hasSystemMmsProperties() {
        return !TextUtils.isEmpty(systemProperty("ro.mms.mmsc"));
    }

    private static String systemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- ROM ----

    /** ROMs that block third-party default SMS apps. */
    public static boolean isRestrictedRom() {
        return false;
    }

    /** ROMs with their own version numbering (e.g. MIUI); see getRomVersion. */
    public static boolean isVersionedRom() {
        return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    public static float getRomVersion() {
        String v = systemProperty("ro.build.version.incremental");
        try {
            int dot = v.indexOf('.');
            return Float.parseFloat(dot > 0 && v.indexOf('.', dot + 1) > 0 ? v.substring(0, v.indexOf('.', dot + 1)) : v);
        } catch (Exception e) {
            return 0f;
        }
    }

    public static boolean isExcludedRom() {
        return false;
    }

    public static boolean isSpecialBuild(String buildId) {
        return buildId != null && buildId.toUpperCase(Locale.US).startsWith("MIUI");
    }

    // ---- provider columns and behaviours ----

    /** SMS rows have a "seen" column (API 19+). */
    public static boolean hasSeenColumn() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean hasMmsSeenColumn() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean shouldMarkSmsSeen() {
        return hasSeenColumn();
    }

    public static boolean shouldMarkMmsSeen() {
        return hasMmsSeenColumn();
    }

    /** The MMS provider has the newer schema (text_only, sub_id columns). */
    public static boolean hasNewMmsSchema() {
        return Build.VERSION.SDK_INT >= 22;
    }

    /** KitKat rules: only the default SMS app writes the provider. */
    public static boolean isModernSmsMode() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** Received messages get the device's time instead of the service center's. */
    public static boolean isTimeAdjustEnabled() {
        return false;
    }

    public static boolean isStatusReportSuppressed() {
        return false;
    }

    /** SMS status values cannot be trusted on this device. */
    public static boolean isSmsDisabled() {
        return false;
    }

    /** Sent/received intents carry the subscription id. */
    public static boolean hasSubIdExtra() {
        return Build.VERSION.SDK_INT >= 22;
    }

    public static boolean isPhoneIdMatchesSubId() {
        return false;
    }

    public static boolean isSlotIdMatchesSubId() {
        return Build.VERSION.SDK_INT >= 22;
    }

    public static boolean isDualSimEnabled() {
        Context ctx = context();
        if (ctx == null || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneCount() > 1;
    }

    public static boolean isDualSimCapable(Context context) {
        return isDualSimEnabled();
    }

    /** SmsManager can send multipart texts itself. */
    public static boolean isMultiPartCapable(Context context) {
        return SmsManager.getDefault() != null;
    }

    public static boolean isWifiDeactivationSupported(Context context) {
        return Build.VERSION.SDK_INT < 29 && context.getSystemService(Context.WIFI_SERVICE) != null;
    }

    /** Whether the device has a connectivity service to carry MMS. */
    public static boolean isSupportedDevice() {
        Context ctx = context();
        if (ctx == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null;
    }

    // ---- screen ----

    public static boolean isTablet() {
        Context ctx = context();
        return ctx != null && (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isSmallScreen() {
        Context ctx = context();
        return ctx != null && (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Devices whose translucent navigation bar covers the bottom of the window. */
    public static boolean needsNavOffset() {
        return manufacturer().contains("samsung");
    }

    /** Devices where the default-app resolver screen must not be shown. */
    public static boolean isResolverDisabled() {
        return false;
    }
}
