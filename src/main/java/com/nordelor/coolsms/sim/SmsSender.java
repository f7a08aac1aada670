/*
 * Sends SMS text through the platform ISms binder fetched by reflection, and holds static helpers
 * that classify received SMS intents and probe the device for dual-SIM support. sendSms checks its
 * input, picks the ISms service for the given slot through getIsms, then makes a single or a
 * multipart send. The column probes read a constant from the hidden TextBasedSmsColumns class, and
 * two of them confirm the column by querying the SMS provider. isMultiSimSupported combines the
 * probes behind the device dual-SIM check.
 */
package com.nordelor.coolsms.sim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.DeviceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsSender {

  public static void sendSms(int simId, String destinationAddress, String scAddress, ArrayList text,
                             ArrayList sentIntent, ArrayList deliveryIntent) {

    if (TextUtils.isEmpty(destinationAddress)) {
      throw new IllegalArgumentException("Invalid destinationAddress");
    }

    if ((text == null) || (text.size() < 1)) {
      throw new IllegalArgumentException("Invalid message body");
    }

    // getIsms never throws; a null here means the service lookup failed, and it reaches the caller
    // as IllegalArgumentException.
    ISms iSms = getIsms(simId);
    if (iSms == null) {
      throw new IllegalArgumentException("ISms null pointer");
    }

    // Two or more parts go as one multipart send with the full intent lists; a single part uses
    // only the first sent and delivery intent, or null where a list is null or empty.
    if (text.size() > 1) {
      try {
        iSms.sendMultipartTextForSubscriber(SmsManager.getDefaultSmsSubscriptionId(), MmsApp.getApplication().getPackageName(), null,
            destinationAddress, scAddress, text, sentIntent, deliveryIntent, true, 0L);
      } catch (Exception ex) {
        throw new RuntimeException("Multipart send failed", ex);
      }
    } else {
      PendingIntent sentIntent2 = null;
      PendingIntent deliveryIntent2 = null;

      if ((sentIntent != null) && (sentIntent.size() > 0)) {
        sentIntent2 = (PendingIntent) sentIntent.get(0);
      }

      if ((deliveryIntent != null) && (deliveryIntent.size() > 0)) {
        deliveryIntent2 = (PendingIntent) deliveryIntent.get(0);
      }

      try {
        iSms.sendTextForSubscriber(SmsManager.getDefaultSmsSubscriptionId(), MmsApp.getApplication().getPackageName(), null,
            destinationAddress, scAddress, (String) text.get(0), sentIntent2, deliveryIntent2, true, 0L);
      } catch (Exception ex) {
        throw new RuntimeException("Send failed", ex);
      }
    }
  }

  public static ISms getIsms(int simId) {
    ISms isms = null;
    String service = "isms";
    // Slot 1 uses the "isms2" service and every other value uses "isms"; any reflection or binder
    // failure is swallowed and leaves null.
    if (simId == 1) {
      service += "2";
    }
    try {
      Class c = Class.forName("android.os.ServiceManager");
      Method m = c.getMethod("getService", new Class[]{String.class});
      isms = ISms.Stub.asInterface((IBinder) m.invoke(null, new Object[]{service}));
    } catch (Throwable ex) {
    }
    return isms;
  }

  public static int getMessageType(Intent intent) {
    String action = null;
    if (intent == null) {
      return 0;
    }
    action = intent.getAction();
    // The GSM received action maps straight to 1; otherwise the result comes from the intent's
    // format extra.
    if ((action != null) && (action.equals("android.provider.Telephony.GSM_SMS_RECEIVED"))) {
      return 1;
    }
    return getIntentFormat(intent);
  }

  public static int getIntentFormat(Intent intent) {
    if (intent != null) {
      String format = intent.getStringExtra("format");
      if (format != null) {
        // "3gpp" gives 1, while "3gpp2", an unknown format or a missing extra all give 0.
        return "3gpp2".equals(format) ? 0 : "3gpp".equals(format) ? 1 : 0;
      }
    }
    return 0;
  }

  public static TelephonyManager getDefaultTelephonyManager(Context context) {
    TelephonyManager manager = null;
    try {
      // Tries the per-slot "phone1" service first and falls back to the standard "phone" service
      // when it is absent.
      manager = (TelephonyManager) context.getSystemService("phone1");
    } catch (Throwable e) {
    }
    if (manager == null) {
      manager = (TelephonyManager) context.getSystemService("phone");
    }
    return manager;
  }

  public static TelephonyManager getSecondTelephonyManager(Context context) {
    TelephonyManager phoneSlot1TelephonyManager = (TelephonyManager) context.getSystemService("phone2");

    return phoneSlot1TelephonyManager;
  }

  private static int smsSlot = -2;


  public static synchronized boolean hasPhoneTypeColumn(Context context) {
    try {
      Class cls = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
      String phoneType = (String) cls.getDeclaredField("PHONETYPE").get(null);

      if (!"phonetype".equals(phoneType)) {
        return false;
      }

      String[] projection = {phoneType};
      // Reads the column from the SMS provider; a provider that lacks it throws, which the catch
      // turns into false, and the cursor is closed when one comes back.
      Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), projection, "_id = 1", null, null);
      if (c != null) {
        c.close();
      }
      return true;
    } catch (Throwable e) {
    }
    return false;
  }

  public static synchronized boolean hasBandColumn(Context context) {
    try {
      Class cls = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
      String bandColumn = (String) cls.getDeclaredField("BAND").get(null);

      if (!"band".equals(bandColumn)) {
        return false;
      }

      String[] projection = {bandColumn};
      Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), projection, "_id = 1", null, null);
      if (c != null) {
        c.close();
      }
      return true;
    } catch (Throwable e) {
    }
    return false;
  }

  public static boolean hasSimSlotColumn() {
    try {
      Class cls = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
      String simSlotColumn = (String) cls.getDeclaredField("SIM_SLOT").get(null);
      if ("sim_slot".equals(simSlotColumn)) {
        return true;
      }
    } catch (Throwable e) {
    }
    return false;
  }

  public static boolean isMultiSimSupported(Context context) {
    if (!DeviceUtils.isDualSimEnabled()) {
      return false;
    }

    // Short-circuits: the provider queries run only when the SIM slot constant is missing or holds
    // another value.
    return hasSimSlotColumn() || hasPhoneTypeColumn(context) || hasBandColumn(context);
  }
}
