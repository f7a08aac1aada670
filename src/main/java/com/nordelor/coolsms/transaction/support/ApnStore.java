/*
 * Persists the last working MMS APN per SIM, and one set of HTTP params, in a private preferences
 * file kept apart from the app's default preferences. The APN is keyed by SIM, while the HTTP
 * params and their type are shared by all SIMs, so each save of params overwrites the previous
 * one.
 */
package com.nordelor.coolsms.transaction.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordelor.coolsms.transaction.apn.ApnSetting;
import com.nordelor.coolsms.transaction.apn.HttpParams;

/**
 * Keeps the APN and HTTP params with which an MMS last went through, per SIM.
 */
public class ApnStore {
    private static final String PREFS = "mms_apn_store";

    private ApnStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ApnSetting loadApn(Context context, int simId) {
        SharedPreferences p = prefs(context);
        // Keys carry the SIM id; for example, simId 1 reads "mmsc_1". Without a stored mmsc the
        // SIM counts as having no saved APN, while proxy and port may come back null.
        String mmsc = p.getString("mmsc_" + simId, null);
        if (mmsc == null) {
            return null;
        }
        return new ApnSetting(mmsc, p.getString("proxy_" + simId, null), p.getString("port_" + simId, null));
    }

    public static void saveApn(Context context, ApnSetting apn, int simId) {
        prefs(context).edit()
                .putString("mmsc_" + simId, apn.getMmsc())
                .putString("proxy_" + simId, apn.getProxy())
                .putString("port_" + simId, apn.getPort())
                .apply();
    }

    public static HttpParams loadHttpParams(Context context) {
        SharedPreferences p = prefs(context);
        // The user agent key marks that params were saved. Because putString with null removes a
        // key, params saved with a null user agent load as null.
        if (!p.contains("user_agent")) {
            return null;
        }
        HttpParams params = new HttpParams();
        params.setUserAgent(p.getString("user_agent", null));
        params.setUaProfHeader(p.getString("ua_prof_header", null));
        params.setUaProfUrl(p.getString("ua_prof_url", null));
        params.setLine1Node(p.getString("line1_node", null));
        return params;
    }

    public static void saveHttpParams(Context context, HttpParams params, int paramsType) {
        prefs(context).edit()
                .putString("user_agent", params.getUserAgent())
                .putString("ua_prof_header", params.getUaProfHeader())
                .putString("ua_prof_url", params.getUaProfUrl())
                .putString("line1_node", params.getLine1Node())
                .putInt("params_type", paramsType)
                .apply();
    }

    public static int loadParamsType(Context context) {
        // Returns 0 when no params were ever saved.
        return prefs(context).getInt("params_type", 0);
    }
}
