package com.nordelor.coolsms.transaction.apn;

import android.content.Context;

/**
 * Finds the MMS APN of a given APN name in the system APN list.
 */
public class ConfApnLoader {
    private ConfApnLoader() {
    }

    public static ApnSetting load(Context context, String apnName) {
        if (apnName == null) {
            return null;
        }
        for (ApnConfReader.Entry e : ApnConfReader.read()) {
            if (apnName.trim().equalsIgnoreCase(e.apn)) {
                return e.setting;
            }
        }
        return null;
    }
}
