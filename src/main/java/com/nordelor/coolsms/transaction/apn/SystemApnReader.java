/*
 * Builds an ApnSetting from the ro.mms system properties, which it reads by reflection on the
 * hidden SystemProperties class.
 */
package com.nordelor.coolsms.transaction.apn;

import android.text.TextUtils;

/**
 * Reads the MMS APN that the phone maker put into the system properties (ro.mms.*).
 */
public class SystemApnReader {
    private SystemApnReader() {
    }

    private static String property(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable t) {
            // Any reflection failure yields null, which read treats like an unset property.
            return null;
        }
    }

    public static ApnSetting read() {
        String mmsc = property("ro.mms.mmsc");
        // Covers both a null and an empty mmsc. Proxy and port are passed on as they come.
        if (TextUtils.isEmpty(mmsc)) {
            return null;
        }
        return new ApnSetting(mmsc, property("ro.mms.proxy"), property("ro.mms.port"));
    }
}
