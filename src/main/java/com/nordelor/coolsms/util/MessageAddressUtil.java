/*
 * Compares ";"-separated recipient lists number by number and strips Chinese country or carrier
 * prefixes from numbers; each method works on its own and keeps no state.
 */
package com.nordelor.coolsms.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Address comparisons of the compose screen and the Chinese number prefixes.
 */
public class MessageAddressUtil {

    /**
     * A prefix counts only when more than ten characters follow it after separators are stripped,
     * so "+8613812345678" (3 + 11) matches while a short number that merely starts with 86 does
     * not.
     */
    private static final String[] CHINA_PREFIXES = { "+86", "0086", "86", "12593", "17951", "17911" };

    /**
     * Whether two ";"-separated address lists name the same numbers, in any order.
     */
    public static boolean matchesAddress(String a, String b) {
        // Two nulls match; a null and a list do not.
        if (a == null || b == null) {
            return a == b;
        }
        String[] x = TextUtils.split(a, ";");
        String[] y = TextUtils.split(b, ";");
        if (x.length != y.length) {
            return false;
        }
        // Each entry of b can pair with one entry of a only, so "1;1" against "1;2" fails on the
        // second 1; PhoneNumberUtils.compare tolerates differences in number formatting.
        boolean[] used = new boolean[y.length];
        for (String s : x) {
            boolean found = false;
            for (int i = 0; i < y.length; i++) {
                if (!used[i] && PhoneNumberUtils.compare(s.trim(), y[i].trim())) {
                    used[i] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasChinaPrefix(String number) {
        if (number == null) {
            return false;
        }
        String n = PhoneNumberUtils.stripSeparators(number);
        for (String p : CHINA_PREFIXES) {
            if (n.startsWith(p) && n.length() > p.length() + 10) {
                return true;
            }
        }
        return false;
    }

    /** The number without its Chinese country or carrier prefix. */
    public static String removePrefix(String number) {
        if (number == null) {
            return null;
        }
        String n = PhoneNumberUtils.stripSeparators(number);
        for (String p : CHINA_PREFIXES) {
            if (n.startsWith(p) && n.length() > p.length() + 10) {
                return n.substring(p.length());
            }
        }
        return n;
    }
}
