/*
 * Stand-in for the commerce SDK's utils.StringUtils (outside code): null-safe string helpers.
 */
package com.evrotia.commerce.utils;

import java.util.Locale;

public class StringUtils {

    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }
}
