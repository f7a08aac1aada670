/*
 * Stand-in for the commerce ad SDK's log helper: describes the stand-in's failure codes.
 */
package com.evrotia.commerce.ad;

public class AdSdkLogUtils {

    public static String getFailStatusDescription(int statusCode) {
        if (statusCode == AdSdkApi.STATUS_CODE_NO_AD) {
            return "no ad available";
        }
        return "unknown status " + statusCode;
    }
}
