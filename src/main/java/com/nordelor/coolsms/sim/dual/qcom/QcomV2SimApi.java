/*
 * Stand-in for the QcomV2SimApi dual-SIM adapter: the vendor API it wraps does not exist on this host,
 * so its probe answers false and the detector never selects it.
 */
package com.nordelor.coolsms.sim.dual.qcom;

import android.content.Context;

import com.nordelor.coolsms.sim.dual.UnavailableSimApi;

public class QcomV2SimApi extends UnavailableSimApi {

    public static boolean isAvailable(Context context) {
        return false;
    }
}
