/*
 * Hashes a password by appending a fixed salt and taking SHA-1 and MD5 digests of the same bytes,
 * then joining their uppercase hex forms. matches hashes a new input and compares it with stored
 * bytes. getLockoutDeadline returns the elapsed-realtime value 30 seconds from now.
 */
package com.nordelor.coolsms.ui.security;

import android.os.SystemClock;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PasswordHasher {

    /**
     * Lockout period in milliseconds.
     */
    private static final int AUTO_LOCKOUT_DURATION = 30 * 1000; // 30 seconds

    public static long getLockoutDeadline() {
        return SystemClock.elapsedRealtime() + AUTO_LOCKOUT_DURATION;
    }

    public static boolean matches(String input, byte[] pwd) {
        return Arrays.equals(pwd, hash(input));
    }

    public static byte[] hash(String str) {
        // A null input gives null, so matches(null, pwd) is true only when pwd is also null,
        // because Arrays.equals treats two nulls as equal.
        if (str == null) return null;
        String algo = null;
        byte[] hashed = null;

        try {
            // getBytes uses the platform default charset, so the stored hashes depend on it.
            byte[] saltedPwd = (str + getSalt()).getBytes();
            algo = "SHA-1";
            byte[] sha1 = MessageDigest.getInstance(algo).digest(saltedPwd);
            algo = "MD5";
            byte[] md5 = MessageDigest.getInstance(algo).digest(saltedPwd);
            // The result is 40 hex characters from SHA-1 followed by 32 from MD5, 72 bytes in all.
            hashed = (toHex(sha1) + toHex(md5)).getBytes();
        } catch (NoSuchAlgorithmException e) {
            // If either algorithm is unavailable, the result stays null.
            Log.w("LockPatternUtils", "Failed to encode string because of missing algorithm: " + algo);
        }
        return hashed;
    }

    /*
     *  Fixed salt appended to the password before hashing
     */
    private static String getSalt() {
        return Long.toHexString(0x67452301L);
    }

    private static String toHex(byte[] buffer) {
        String hexDigits = "0123456789ABCDEF";
        String hex = "";
        for (int i = 0; i < buffer.length; i++)
        {
            // Each byte gives two hex digits, high nibble first, so 0xA5 gives "A5". Masking with
            // 0x0f keeps negative bytes in range.
            hex = hex +
                hexDigits.charAt((buffer[i]>>4)&0x0f) +
                hexDigits.charAt(buffer[i]&0x0f);
        }
        return hex;
    }
	
}
