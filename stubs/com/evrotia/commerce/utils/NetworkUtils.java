/*
 * Stand-in for the commerce SDK's NetworkUtils (outside code): is there a usable network.
 */
package com.evrotia.commerce.utils;

import android.content.Context;

import com.jb.ga0.commerce.util.NetUtil;

public class NetworkUtils {

    public static boolean isNetworkOK(Context context) {
        return NetUtil.isNetWorkAvailable(context);
    }
}
