/*
 * Stand-in for the commerce SDK's SDCardUtils (outside code): is external storage mounted.
 */
package com.evrotia.commerce.utils;

import android.os.Environment;

public class SDCardUtils {

    public static boolean isSDCardAvaiable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
