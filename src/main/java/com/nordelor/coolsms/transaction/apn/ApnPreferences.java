/*
 * Caches ApnStore's APN for each SIM id and its HTTP params in static fields behind one class
 * lock. Key -1 holds the APN that refresh loads; ids 0 and 1 come from refreshDualSim or from
 * their first lookup.
 */
package com.nordelor.coolsms.transaction.apn;

import android.content.Context;

import com.nordelor.coolsms.transaction.support.ApnStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved APNs and HTTP params (ApnStore), read once per refresh.
 */
public class ApnPreferences {
    private static final Map<Integer, ApnSetting> apns = new HashMap<Integer, ApnSetting>();
    private static HttpParams httpParams;
    /**
     * Set only by refresh, so the HTTP params load once, on first use.
     */
    private static boolean loaded;

    private ApnPreferences() {
    }

    public static synchronized void refresh(Context context) {
        apns.put(-1, ApnStore.loadApn(context, -1));
        httpParams = ApnStore.loadHttpParams(context);
        loaded = true;
    }

    /** Also reads the per-SIM APNs of both slots. */
    public static synchronized void refreshDualSim(Context context) {
        for (int simId = 0; simId <= 1; simId++) {
            apns.put(simId, ApnStore.loadApn(context, simId));
        }
    }

    public static synchronized ApnSetting getSavedApn(Context context, int simId) {
        // containsKey is used rather than a null check, so a null APN is cached as well and is not
        // loaded again.
        if (!apns.containsKey(simId)) {
            apns.put(simId, ApnStore.loadApn(context, simId));
        }
        return apns.get(simId);
    }

    public static synchronized HttpParams getSavedHttpParams(Context context) {
        if (!loaded) {
            refresh(context);
        }
        return httpParams;
    }
}
