package com.nordelor.coolsms.transaction.settings;

import android.telephony.SmsMessage;

/**
 * Whether this phone can split and send SMS as Unicode (UCS-2).
 */
public class UnicodeCharset {
    private UnicodeCharset() {
    }

    public static boolean isSupported() {
        try {
            return SmsMessage.calculateLength("\u4e2d", false)[3] == SmsMessage.ENCODING_16BIT;
        } catch (Throwable t) {
            return false;
        }
    }
}
