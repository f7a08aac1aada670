/*
 * Stand-in for the commerce SDK's io.StringUtils (outside code): null-safe string helpers.
 */
package com.jb.ga0.commerce.util.io;

public class StringUtils {

    /** The object's text, or "" for null. */
    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
