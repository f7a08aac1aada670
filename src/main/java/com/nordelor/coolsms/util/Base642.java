package com.nordelor.coolsms.util;

import android.util.Base64;

import com.nordelor.coolsms.ui.adcontrol.inapppurchase.BillingException;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of the default alphabet, over android.util.Base64.
 */
public class Base642 {

    /** Throws BillingException for text that is not Base64. */
    public static byte[] decode(String s) throws BillingException {
        try {
            return s == null ? null : Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BillingException();
        }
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
