package com.nordelor.coolsms.transaction.apn;

import android.content.Context;

/**
 * Finds the MMS APN of an operator (MCC+MNC) in the system APN list.
 */
public class OperConfApnLoader {
    private OperConfApnLoader() {
    }

    public static ApnSetting load(Context context, String networkOperator) {
        for (ApnConfReader.Entry e : ApnConfReader.read()) {
            if (networkOperator.equals(e.numeric)) {
                return e.setting;
            }
        }
        return null;
    }
}
