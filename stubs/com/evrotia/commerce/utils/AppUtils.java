/*
 * Stand-in for the commerce SDK's utils.AppUtils (outside code): package look-ups.
 */
package com.evrotia.commerce.utils;

import android.content.Context;

public class AppUtils {

    /** The version code of that installed package, or -1. */
    public static int getAppVersionCode(Context context, String packageName) {
        return com.jb.ga0.commerce.util.AppUtils.getAppVersionCode(context, packageName);
    }
}
