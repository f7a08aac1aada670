/*
 * Static helpers that report facts about the running device and platform: a model check, the SDK
 * level, this process's memory usage and the always-finish-activities setting. Several of them
 * read system services or settings through MmsApp's application context. The network country is
 * captured only once, when the class loads.
 */
package com.nordelor.coolsms.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug.MemoryInfo;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;

import java.lang.reflect.Method;

public class DeviceUtil {
    /**
     * Evaluated once at class initialisation, so later network changes are not seen. It is an
     * empty string if the application was not yet available at that moment.
     */
    private static String networkCountry = getNetworkCountry();

    public static boolean isDroidX() {
        return "DROIDX".equals(Build.MODEL);
    }

    private static String getNetworkCountry() {
        Context context = MmsApp.getApplication();
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static MemoryInfo getMemoryInfo() {
        MemoryInfo mi = null;
        // Returns null below API level 5, since this block is skipped there.
        if (getSdkVersion() >= 5) {
            try {
                ActivityManager am = ((ActivityManager) MmsApp.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
                int[] myMempid = new int[]{Process.myPid()};

                // getProcessMemoryInfo is looked up reflectively
                Class cActivityManager = Class.forName("android.app.ActivityManager");
                Method cm = cActivityManager.getDeclaredMethod("getProcessMemoryInfo", int[].class);
                // Invoked with a single pid, so the result holds one entry, taken below. Any
                // lookup or invocation failure is swallowed and null is returned.
                MemoryInfo[] memoryInfoArray = (MemoryInfo[]) cm.invoke(am, new Object[]{myMempid});
                mi = memoryInfoArray[0];
            } catch (Exception e) {
            }
        }
        return mi;
    }

    public static boolean isAlwaysFinishActivities(){
        if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // The setting reads 1 when enabled; 0 is the default used when it has never been set.
            // Below Ice Cream Sandwich the method returns false.
            return (android.provider.Settings.System.getInt(MmsApp.getApplication().getContentResolver(),
                    android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES,0)==1);
        }
        return false;
    }
}
