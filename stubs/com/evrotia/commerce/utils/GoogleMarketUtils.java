/*
 * Stand-in for the commerce SDK's GoogleMarketUtils (outside code): is the Play store app
 * installed.
 */
package com.evrotia.commerce.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleMarketUtils {

    public static final String MARKET_PACKAGE = "com.android.vending";

    public static boolean isMarketExist(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(MARKET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
