package com.nordelor.coolsms.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import java.lang.reflect.Method;

public class SmsCompat {
    private static Method getDefaultSmsMethod;
    /**
     * True only on API 19 or later, when DeviceUtils marks the ROM neither restricted nor excluded
     * and a versioned ROM reports at least 4.2. Every method gated on this treats older or flagged
     * devices as pre-KitKat.
     */
    public static boolean isKitKat() {
        return !DeviceUtils.isRestrictedRom() &&
                (!DeviceUtils.isVersionedRom() || !(DeviceUtils.getRomVersion() < 4.2f)) &&
                !DeviceUtils.isExcludedRom() &&
                Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isKitKatWatch() {
        return Build.VERSION.SDK_INT >= 20;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isLollipopMr1() {
        return Build.VERSION.SDK_INT >= 22;
    }

    public static boolean isKitKatWatchOnly() {
        return Build.VERSION.SDK_INT == 20;
    }

    public static boolean isDefaultSmsDisabled() {
        return false;
    }

    /** From KitKat on only the default SMS app may write messages. */
    public static boolean isDefaultSmsRequired() {
        return isKitKat();
    }

    /** The device has a default SMS app that receives and stores messages. */
    public static boolean isDefaultSmsDevice() {
        return isKitKat();
    }

    /** Sent-part intents carry the part index, so the provider row of each part can be found. */
    public static boolean isIndexRequired() {
        return isKitKat();
    }

    /** Shared files come as content URIs that must be read through the content resolver. */
    public static boolean useContentResolver() {
        return isKitKat();
    }

    /** SMS arrive through the default-app receivers of the manifest, not ones registered at run time. */
    public static boolean isSmsCompatEnabled() {
        return isKitKat();
    }

    public static boolean isDualSimDisabled() {
        return false;
    }

    /**
     * 返回本应用是否是默认SMS应用
     * @return 是默认应用返回true, 否则返回false
     */
    public static boolean isDefaultSms(Context context) {
        // Parsed as (isKitKat() && context != null) ? compare : true, so pre-KitKat devices and a
        // null context both count as default. A null package from getDefaultSmsPackage gives
        // false.
        return isKitKat() && context != null ? context.getPackageName().equals(getDefaultSmsPackage(context)) : true;
    }

    public static void requestDefaultSms(Context context) {
        // Does nothing before KitKat. NEW_TASK lets a non-Activity context start the system
        // prompt.
        if (isKitKat()) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 返回默认应用包名
     */
    public static synchronized String getDefaultSmsPackage(Context context) {
        String pkg = null;
        try {
            // The reflective lookup is cached in a static field, and the synchronized method lets
            // only one thread fill it. Any failure, in the lookup or the call, returns null.
            if (null == getDefaultSmsMethod) {
                Class clazzSms = Class.forName("android.provider.Telephony$Sms");
                getDefaultSmsMethod = clazzSms.getMethod("getDefaultSmsPackage", Context.class);
            }
            pkg = (String) getDefaultSmsMethod.invoke(null, context);
        } catch (Throwable e) {
        }
        return pkg;
    }

    /**
     * 检查是否有和COOLSMS共享UID的包
     * @return 如果有共享UID的包，返回true, 否则返回false
     */
    public static boolean isSharedUidPackage(Context context) {
        boolean bShare = false;
        if (isKitKat()) {
            try {
                String[] packageNames = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
                if (Loger.isD()) {
                    for (String pName : packageNames) {
                        com.nordelor.coolsms.util.Loger.i("SmsCompat", "shareUid pName: " + pName);
                    }
                }
                // Shared when the first package for our uid is not our own package. An empty or
                // null array, or any exception, also counts as shared. Before KitKat the answer is
                // always false.
                if (packageNames.length > 0) {
                    if (packageNames[0] == null || !context.getApplicationInfo().packageName.equals(packageNames[0])) {
                        bShare = true;
                    }
                } else {
                    // 正常情况下都能获取到当前包名
                    throw new RuntimeException("Can not get packages for uid.");
                }
            } catch (Throwable e) {
                com.nordelor.coolsms.util.Loger.e("SmsCompat", "", e);
                bShare = true;
            }
        }
        return bShare;
    }
}
