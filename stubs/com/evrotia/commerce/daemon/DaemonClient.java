/*
 * Stand-in for the commerce SDK's keep-alive client (outside code). The real SDK forks native
 * watchdog processes; that is not rebuilt. The stand-in keeps the configuration and, when the
 * app's context arrives, starts the configured service of the process it runs in, if keeping
 * alive is permitted.
 */
package com.evrotia.commerce.daemon;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class DaemonClient {

    private static DaemonClient sInstance;
    private DaemonConfigurations mConfigurations;
    private boolean mPermitted = true;

    public static synchronized DaemonClient getInstance() {
        if (sInstance == null) {
            sInstance = new DaemonClient();
        }
        return sInstance;
    }

    public void init(DaemonConfigurations configurations) {
        mConfigurations = configurations;
    }

    public DaemonConfigurations getConfigurations() {
        return mConfigurations;
    }

    public void setDaemonPermiiting(Context context, boolean permitted) {
        mPermitted = permitted;
    }

    public boolean isDaemonPermitted() {
        return mPermitted;
    }

    public void onAttachBaseContext(Context base) {
        if (mConfigurations == null || !mPermitted || base == null) {
            return;
        }
        String process = currentProcessName(base);
        DaemonConfigurations.DaemonConfiguration[] all = {
                mConfigurations.persistentConfig, mConfigurations.daemonConfig };
        for (DaemonConfigurations.DaemonConfiguration c : all) {
            if (c != null && c.processName != null && c.processName.equals(process) && c.serviceName != null) {
                try {
                    base.startService(new Intent().setComponent(new ComponentName(base, c.serviceName)));
                } catch (RuntimeException e) {
                    // Starting a service from the background is refused on newer systems.
                }
            }
        }
    }

    private static String currentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
