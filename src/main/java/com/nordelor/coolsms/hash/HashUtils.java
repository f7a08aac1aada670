/*
 * Lowercase hex of the MD5 digest of a string's UTF-8 bytes, 32 characters for the 16 digest
 * bytes; null in gives null out.
 */
package com.nordelor.coolsms.hash;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex MD5 of a string, used as a stable key (cache file names, an anonymous device id).
 */
public class HashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                // Masking with 0xf undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6
                // & 0xf is 10, giving 'a', then 'b'.
                out[i * 2] = HEX[(d[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[d[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(value.hashCode());
        }
    }
}
