/*
 * Stand-in for the commerce SDK's DyloadUtil (outside code): turns a package name into a folder
 * name (the MD5 of the name in hex).
 */
package com.evrotia.commerce.dyload.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DyloadUtil {

    public static String simpleEncryption(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return s;
        }
    }
}
