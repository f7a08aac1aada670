package com.nordelor.coolsms.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of the default alphabet, over android.util.Base64.
 */
public class Base642 {

    public static byte[] decode(String s) {
        return s == null ? null : Base64.decode(s, Base64.DEFAULT);
    }

    /** Base64 of the text's bytes in the charset, without line breaks. */
    public static String encode(String text, String charset) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes(charset), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
        }
    }
}
