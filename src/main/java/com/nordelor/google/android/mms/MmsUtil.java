/*
 * Sorts MMS part content types into text, image, audio and video groups by prefix; each test
 * returns false for null.
 */
package com.nordelor.google.android.mms;

/**
 * Classifies MIME types of MMS parts.
 */
public class MmsUtil {
    private MmsUtil() {
    }

    public static boolean isTextType(String contentType) {
        // Prefix matching means parameters after the type still match, e.g. "text/plain;
        // charset=utf-8" counts as text.
        return contentType != null && (contentType.startsWith("text/plain") || contentType.startsWith("text/html")
                || contentType.startsWith("application/vnd.wap.xhtml+xml"));
    }

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isAudioType(String contentType) {
        // "application/ogg" counts as audio only on an exact match, so that type with parameters
        // after it is not audio.
        return contentType != null && (contentType.startsWith("audio/") || contentType.equals("application/ogg"));
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }
}
