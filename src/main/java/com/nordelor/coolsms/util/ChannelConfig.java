package com.nordelor.coolsms.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.app.AppBaseApplication;

import java.io.InputStream;
import java.util.List;

/**
 * Names of the app's processes and which one this is; the distribution channel (the "uid" raw
 * resource); and a small state that a channel-choice screen sets through handleResult.
 */
public class ChannelConfig {

    public static final String MAIN_PROCESS = AppConstants.packageName;
    public static final String LIGHT_PROCESS = AppConstants.packageName + ":light";
    public static final String FIRST_SUB_PROCESS = AppConstants.packageName + ":sub1";
    public static final String SECOND_SUB_PROCESS = AppConstants.packageName + ":sub2";
    public static final String THIRD_SUB_PROCESS = AppConstants.packageName + ":sub3";
    public static final String FOURTH_SUB_PROCESS = AppConstants.packageName + ":sub4";
    public static final String FIFTH_SUB_PROCESS = AppConstants.packageName + ":sub5";
    public static final String SIXTH_SUB_PROCESS = AppConstants.packageName + ":sub6";
    public static final String SEVENTH_SUB_PROCESS = AppConstants.packageName + ":sub7";
    public static final String EIGHTH_SUB_PROCESS = AppConstants.packageName + ":sub8";

    /** getChannel() of the process that keeps the statistics records itself. */
    public static final String channelName = MAIN_PROCESS;
    public static final String DEFAULT = "default";
    public static final int RESULT_FLAG = 1;

    private static final String DEFAULT_UID = "101";

    private static ChannelConfig sInstance;

    private String processName;
    private String current;
    private String uid;

    public static synchronized ChannelConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelConfig();
        }
        return sInstance;
    }

    /** Name of the process this code runs in. */
    public String getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
            }
            Context context = AppBaseApplication.getInstance();
            if (processName == null && context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo info : list) {
                        if (info.pid == Process.myPid()) {
                            processName = info.processName;
                        }
                    }
                }
                if (processName == null) {
                    // Nothing tells the process apart: it is the application's default process.
                    processName = context.getPackageName();
                }
            }
        }
        return processName;
    }

    /** The process name; records are kept by the process whose name is channelName. */
    public static String getChannel() {
        return getInstance().getProcessName();
    }

    public boolean isAnalyticsEnabled() {
        return MAIN_PROCESS.equals(getProcessName());
    }

    /** Distribution channel: the number in the "uid" raw resource. */
    public String getUid(Context context) {
        if (uid == null) {
            String value = null;
            try {
                int id = context.getResources().getIdentifier("uid", "raw", context.getPackageName());
                if (id != 0) {
                    InputStream in = context.getResources().openRawResource(id);
                    byte[] buffer = new byte[in.available()];
                    int n = in.read(buffer);
                    in.close();
                    value = new String(buffer, 0, Math.max(n, 0)).trim();
                }
            } catch (Exception e) {
                Loger.w("ChannelConfig", "uid", e);
            }
            uid = value == null || value.length() == 0 ? DEFAULT_UID : value;
        }
        return uid;
    }

    public String getCurrent() {
        return current;
    }

    /** Result of the channel-choice screen: the default channel becomes current. */
    public void handleResult(Context context, int flag) {
        if (flag == RESULT_FLAG) {
            current = DEFAULT;
        }
    }

    public void reset() {
        current = null;
    }
}
