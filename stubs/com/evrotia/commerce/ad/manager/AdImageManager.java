/*
 * Stand-in for the commerce ad SDK's image cache: names the local file where the image of a URL
 * is kept (the cache folder of the context given to AdSdkApi.initSDK, else the temp folder).
 */
package com.evrotia.commerce.ad.manager;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

public class AdImageManager {

    public static String getAdImagePath(String imageUrl) {
        Context context = AdSdkManager.getInstance().getContext();
        File dir = context != null ? new File(context.getCacheDir(), "ad_images")
                : new File(System.getProperty("java.io.tmpdir"), "ad_images");
        return new File(dir, fileName(imageUrl)).getAbsolutePath();
    }

    private static String fileName(String url) {
        if (url == null) {
            return "null";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}
