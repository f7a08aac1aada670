/*
 * Stand-in for the commerce SDK's AppUtils (outside code): package and process look-ups through
 * the platform's PackageManager and ActivityManager.
 */
package com.jb.ga0.commerce.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

public class AppUtils {

    public static PackageInfo getAppPackageInfo(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int getAppVersionCode(Context context, String packageName) {
        PackageInfo info = getAppPackageInfo(context, packageName);
        return info != null ? info.versionCode : -1;
    }

    public static String getAppVersionName(Context context, String packageName) {
        PackageInfo info = getAppPackageInfo(context, packageName);
        return info != null ? info.versionName : null;
    }

    /** The name of the process this code runs in, or null if it cannot be found. */
    public static String getCurrProcessName(Context context) {
        if (context == null) {
            return null;
        }
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return context.getApplicationInfo() != null ? context.getApplicationInfo().processName : null;
    }
}
