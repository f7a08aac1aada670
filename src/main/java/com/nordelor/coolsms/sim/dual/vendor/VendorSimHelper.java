/*
 * Stand-in for the VendorSimHelper dual-SIM adapter: the vendor API it wraps does not exist on this host,
 * so its probe answers false and the detector never selects it.
 */
package com.nordelor.coolsms.sim.dual.vendor;

import android.content.Context;

import com.nordelor.coolsms.sim.dual.UnavailableSimApi;

public class VendorSimHelper extends UnavailableSimApi {

    public static boolean isAvailable(Context context) {
        return false;
    }
}
