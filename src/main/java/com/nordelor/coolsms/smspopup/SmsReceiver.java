package com.nordelor.coolsms.smspopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.util.SmsCompat;

/**
 * Manifest receiver of received SMS (SMS_DELIVER for the default SMS app, SMS_RECEIVED
 * otherwise); hands them to DraftStore.handleReceive. isTakenOver is set once the application's
 * runtime receiver handles SMS_RECEIVED, which is then not handled here a second time.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";

    public static volatile boolean isTakenOver = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SMS_RECEIVED.equals(action)) {
            // The default SMS app gets the same message as SMS_DELIVER.
            if (isTakenOver || (SmsCompat.isKitKat() && SmsCompat.isDefaultSms(context))) {
                return;
            }
        } else if (!SMS_DELIVER.equals(action)) {
            return;
        }
        DraftStore.handleReceive(context, this, intent);
    }
}
