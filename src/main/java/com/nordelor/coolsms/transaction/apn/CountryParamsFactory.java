package com.nordelor.coolsms.transaction.apn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the MMS APNs of the system APN list whose country code (MCC) is that of the network
 * or SIM operator.
 */
public class CountryParamsFactory {
    private CountryParamsFactory() {
    }

    private static String mcc(String operator) {
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
    }

    public static CountryParams create(Context context, String countryCode, String networkOperator,
            String simOperator, int simId) {
        String mcc1 = mcc(networkOperator);
        String mcc2 = mcc(simOperator);
        List<ApnSetting> list = new ArrayList<ApnSetting>();
        for (ApnConfReader.Entry e : ApnConfReader.read()) {
            String mcc = mcc(e.numeric);
            if (mcc != null && (mcc.equals(mcc1) || mcc.equals(mcc2)) && !list.contains(e.setting)) {
                list.add(e.setting);
            }
        }
        return new CountryParams(list);
    }
}
