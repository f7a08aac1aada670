package com.nordelor.coolsms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for the MMSC and proxy addresses of an APN.
 */
public class AddressUtil {

    /** The address trimmed, with an empty one as null. */
    public static String normalize(String address) {
        if (address == null) {
            return null;
        }
        String a = address.trim();
        return a.length() == 0 ? null : a;
    }

    public static InetAddress toInetAddress(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The IPv4 address of an int from toInetId; null when it cannot be built. */
    public static InetAddress toInetAddress(int hostAddress) {
        byte[] b = {(byte) hostAddress, (byte) (hostAddress >> 8), (byte) (hostAddress >> 16), (byte) (hostAddress >> 24)};
        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** An IPv4 address as the int the routing calls take (first octet in the low byte). */
    public static int toInetId(InetAddress address) {
        byte[] b = address.getAddress();
        if (b == null || b.length != 4) {
            return -1;
        }
        return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
    }

    /** Whether the active network is Wi-Fi or WiMAX (then MMS cannot use the mobile APN). */
    public static boolean isConnectedViaWifiOrWimax(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_WIMAX);
    }

    static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
