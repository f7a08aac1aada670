package com.nordelor.coolsms.transaction.apn;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * The MMS HTTP settings the phone itself uses for its carrier (SmsManager's carrier config values:
 * user agent, UA profile, extra HTTP headers), read once; defaults apply when the phone gives none.
 */
public class StockMmsConfig {
    /** Placeholder for the phone number in the platform's HTTP header list. */
    private static final String LINE1_KEY = "##LINE1##";
    private static StockMmsConfig instance;

    private Bundle values = new Bundle();

    private StockMmsConfig() {
        try {
            Bundle b = SmsManager.getDefault().getCarrierConfigValues();
            if (b != null) {
                values = b;
            }
        } catch (Throwable t) {
            // no carrier config: defaults
        }
    }

    public static synchronized StockMmsConfig getInstance() {
        if (instance == null) {
            instance = new StockMmsConfig();
        }
        return instance;
    }

    private String get(String name, String defaultValue) {
        String v = values.getString(name);
        return TextUtils.isEmpty(v) ? defaultValue : v;
    }

    public String getUserAgent() {
        return get(SmsManager.MMS_CONFIG_USER_AGENT, "Android-Mms/2.0");
    }

    public String getUaProfHeader() {
        return get(SmsManager.MMS_CONFIG_UA_PROF_TAG_NAME, "x-wap-profile");
    }

    public String getUaProfUrl() {
        return get(SmsManager.MMS_CONFIG_UA_PROF_URL, null);
    }

    /** Extra HTTP headers, "name:value|name:value". */
    public String getLine1Node() {
        return get(SmsManager.MMS_CONFIG_HTTP_PARAMS, null);
    }

    /** The phone number placeholder used in getLine1Node(), when it has one. */
    public String getLine1Key() {
        String node = getLine1Node();
        return node != null && node.contains(LINE1_KEY) ? LINE1_KEY : null;
    }
}
