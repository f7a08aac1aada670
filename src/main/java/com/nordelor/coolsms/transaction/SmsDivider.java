package com.nordelor.coolsms.transaction;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.nordelor.coolsms.transaction.retry.SmsSendConfig;

import java.util.ArrayList;

/**
 * Splits SMS text into parts, counts parts and characters, and holds the send paths that some
 * phones need.
 */
public class SmsDivider {
    /** UCS-2 characters in one part of a multipart message, and in a single message. */
    private static final int UCS2_PART_CHARS = 67;
    private static final int UCS2_SINGLE_CHARS = 70;

    private SmsDivider() {
    }

    public static ArrayList<String> divideMessage(SmsManager smsManager, String text) {
        try {
            return smsManager.divideMessage(text);
        } catch (UnsupportedOperationException e) {
            // No SMS service to ask: split by the lengths SmsMessage computes.
            int[] length = SmsMessage.calculateLength(text, false);
            boolean sevenBit = length[3] == SmsMessage.ENCODING_7BIT;
            return split(text, length[0] <= 1 ? text.length() : sevenBit ? 153 : UCS2_PART_CHARS);
        }
    }

    private static ArrayList<String> split(String text, int partChars) {
        ArrayList<String> parts = new ArrayList<String>();
        int pos = 0;
        do {
            int end = Math.min(text.length(), pos + Math.max(1, partChars));
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            parts.add(text.substring(pos, end));
            pos = end;
        } while (pos < text.length());
        return parts;
    }

    /** Splits as Unicode (UCS-2) when the type is SmsSendConfig.unicodeType, else as usual. */
    public static ArrayList<String> divideMessage(SmsManager smsManager, String text, int encodingType) {
        if (encodingType != SmsSendConfig.unicodeType) {
            return divideMessage(smsManager, text);
        }
        return split(text, text.length() <= UCS2_SINGLE_CHARS ? text.length() : UCS2_PART_CHARS);
    }

    /**
     * {number of parts, code units used, code units left in the last part, code unit size}, as
     * SmsMessage.calculateLength; Unicode sending counts 16-bit units.
     */
    public static int[] calculateLength(Context context, String text) {
        if (!SmsSendConfig.needsUnicode(context)) {
            return SmsMessage.calculateLength(text, false);
        }
        int length = text.length();
        int count = length <= UCS2_SINGLE_CHARS ? 1 : (length + UCS2_PART_CHARS - 1) / UCS2_PART_CHARS;
        int perPart = count == 1 ? UCS2_SINGLE_CHARS : UCS2_PART_CHARS;
        int remaining = count * perPart - length;
        return new int[] {count, length, remaining, SmsMessage.ENCODING_16BIT};
    }

    public static boolean hasMobileConnection(Context context, ConnectivityManager connManager) {
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    private static boolean isSamsung() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    /** Samsung phones on Android 4.4, whose multipart send may fail. */
    public static boolean isSamsungKitkat() {
        return isSamsung() && Build.VERSION.SDK_INT == 19;
    }

    /** Samsung phones on Android 4.0, whose multipart send may fail. */
    public static boolean isSamsungIcs() {
        return isSamsung() && (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15);
    }

    /** Sends each part as a message of its own. */
    public static void sendSamsungKitkat(SmsManager smsManager, String dest, String serviceCenter,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        for (int i = 0; i < parts.size(); i++) {
            PendingIntent sent = sentIntents != null && i < sentIntents.size() ? sentIntents.get(i) : null;
            PendingIntent delivery = deliveryIntents != null && i < deliveryIntents.size() ? deliveryIntents.get(i) : null;
            smsManager.sendTextMessage(dest, serviceCenter, parts.get(i), sent, delivery);
        }
    }

    /**
     * Sends parts already divided for the given encoding; the platform encodes each part in the
     * smallest alphabet that holds it.
     */
    public static void sendEncodedParts(SmsManager smsManager, String dest, String serviceCenter,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents,
            int encodingType) {
        if (parts.size() == 1) {
            smsManager.sendTextMessage(dest, serviceCenter, parts.get(0),
                    sentIntents == null || sentIntents.isEmpty() ? null : sentIntents.get(0),
                    deliveryIntents == null || deliveryIntents.isEmpty() ? null : deliveryIntents.get(0));
        } else {
            smsManager.sendMultipartTextMessage(dest, serviceCenter, parts, sentIntents, deliveryIntents);
        }
    }
}
