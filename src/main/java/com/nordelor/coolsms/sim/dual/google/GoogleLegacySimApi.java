/*
 * Stand-in for the GoogleLegacySimApi dual-SIM adapter: the vendor API it wraps does not exist on this host,
 * so its probe answers false and the detector never selects it.
 */
package com.nordelor.coolsms.sim.dual.google;

import android.content.Context;

import com.nordelor.coolsms.sim.dual.UnavailableSimApi;

public class GoogleLegacySimApi extends UnavailableSimApi {

    public static boolean isAvailable(Context context) {
        return false;
    }
}
