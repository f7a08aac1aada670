/*
 * Builds the ordered list of MMS APN candidates for the current carrier from ApnConfReader's
 * entries, and wraps it in a CarrierParams that hands them out one at a time in the order the
 * reader returned them.
 */
package com.nordelor.coolsms.transaction.apn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the MMS APNs of the system APN list that belong to the carrier: same APN name,
 * operator number or carrier name.
 */
public class CarrierParamsFactory {
    private CarrierParamsFactory() {
    }

    public static CarrierParams create(Context context, String apnName, String networkOperator,
            String networkOperatorName, String simOperator, String simOperatorName) {
        List<ApnSetting> list = new ArrayList<ApnSetting>();
        for (ApnConfReader.Entry e : ApnConfReader.read()) {
            // An entry matches on any one of four things: the APN name (trimmed, case ignored),
            // the SIM operator numeric, the network operator numeric, or a carrier name equal to
            // either operator name with case ignored. A null operator name never matches.
            boolean match = (apnName != null && apnName.trim().equalsIgnoreCase(e.apn))
                    || (simOperator != null && simOperator.equals(e.numeric))
                    || (networkOperator != null && networkOperator.equals(e.numeric))
                    || (e.carrier != null && (e.carrier.equalsIgnoreCase(networkOperatorName)
                            || e.carrier.equalsIgnoreCase(simOperatorName)));
            if (match && !list.contains(e.setting)) {
                list.add(e.setting);
            }
        }
        return new CarrierParams(list);
    }
}
