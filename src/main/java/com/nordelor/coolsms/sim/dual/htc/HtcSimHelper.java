/*
 * Stand-in for the HtcSimHelper dual-SIM adapter: the vendor API it wraps does not exist on this host,
 * so its probe answers false and the detector never selects it.
 */
package com.nordelor.coolsms.sim.dual.htc;

import android.content.Context;

import com.nordelor.coolsms.sim.dual.UnavailableSimApi;

public class HtcSimHelper extends UnavailableSimApi {

    public static boolean isAvailable(Context context) {
        return false;
    }
}
