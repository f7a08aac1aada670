/*
 * Adapts the dual-SIM interface to a newer MediaTek layer, where SIM ids are row ids from the
 * siminfo table and differ from slot indices 0 and 1. All state is static. tryInit runs initGemini
 * at most once, which checks the MTK_GEMINI_SUPPORT flag, caches the reflection handles, loads the
 * slot-to-id mapping and registers a receiver that reloads it on each SIM state change. Outgoing
 * calls turn an id into a slot with toSlotIndex before invoking the Gemini methods, and slot
 * values read from messages and intents are turned back with toSimId, so tryInit must have
 * succeeded before other methods are used.
 */
package com.nordelor.coolsms.dualsim.mtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.android.telephony.Telephony.Carriers;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MtkV2Api extends DualSimApi {
  // Row ids of the SIMs in slots 0 and 1, shared by every instance; -1 until loadSimIds finds a
  // row for that slot.
  private static int slot0SimId = -1;
  private static int slot1SimId = -1;

  private static Class geminiSmsManagerClass;
  private static Class[] geminiSendParamTypes;
  private static Method sendMultipartMethod;
  private static Class connectivityClass;
  private static Class[] featureParamTypes;
  private static Method startFeatureMethod;
  private static Method stopFeatureMethod;
  private static Class smsMessageClass;
  private static Class[] noArgTypes;
  private static Method getMessageSimIdMethod;
  private static Class smsIntentsClass;
  private static Class[] intentParamTypes;
  private static Method getMessagesFromIntentMethod;

  private static Class featureOptionClass;
  private static Field geminiSupportField;
  private static Class settingsSystemClass;
  // initAttempted makes tryInit one-shot and initSucceeded is its cached answer; geminiAvailable
  // becomes true only once GeminiSmsManager loads, which decides whether a failure is reported.
  private static boolean initAttempted;
  private static boolean initSucceeded;
  private static boolean geminiAvailable;
  private static Class telephonyClass;
  private static Class[] noParamTypes;
  private static Class[] intParamTypes;
  private static Method getDefaultMethod;
  private static Method hasIccCardMethod;

  private static Field gprsSettingField;
  private static Field gprsSettingDefaultField;
  private static BroadcastReceiver simStateReceiver;

  // Does nothing; all setup is static and happens in tryInit.
  public MtkV2Api() throws Exception {
  }

  private static void initGemini(Context context) throws Exception {
    try {
      // FeatureOption is looked for in two packages; any failure with the first falls through to
      // the second, and initialization aborts only if both fail.
      featureOptionClass = Class.forName("com.mediatek.featureoption.FeatureOption");
      geminiSupportField = featureOptionClass.getField("MTK_GEMINI_SUPPORT");
    } catch (Throwable e) {
      try {
        featureOptionClass = Class.forName("com.mediatek.common.featureoption.FeatureOption");
        geminiSupportField = featureOptionClass.getField("MTK_GEMINI_SUPPORT");
      } catch (Throwable fallbackError) {
        throw new RuntimeException(fallbackError);
      }
    }
    // The flag is a static boolean, hence the null receiver; a device that has the class but a
    // false flag is rejected before any Gemini class is touched.
    if (!geminiSupportField.getBoolean(null)) {
      throw new RuntimeException("Mtk v2 dual sim not support");
    }
    geminiSmsManagerClass = Class.forName("android.telephony.gemini.GeminiSmsManager");
    geminiAvailable = true;
    geminiSendParamTypes = new Class[] { String.class, String.class, ArrayList.class, int.class,
        ArrayList.class, ArrayList.class };
    sendMultipartMethod = geminiSmsManagerClass.getMethod("sendMultipartTextMessageGemini",
        geminiSendParamTypes);

    connectivityClass = Class.forName("android.net.ConnectivityManager");
    featureParamTypes = new Class[] { int.class, String.class, int.class };
    startFeatureMethod = connectivityClass.getMethod("startUsingNetworkFeatureGemini",
        featureParamTypes);
    stopFeatureMethod = connectivityClass.getMethod("stopUsingNetworkFeatureGemini",
        featureParamTypes);

    telephonyClass = Class.forName("android.telephony.TelephonyManager");
    noParamTypes = new Class[] {};
    getDefaultMethod = telephonyClass.getMethod("getDefault", noParamTypes);

    intParamTypes = new Class[] { int.class };
    hasIccCardMethod = telephonyClass.getMethod("hasIccCardGemini", intParamTypes);

    settingsSystemClass = Class.forName("android.provider.Settings$System");
    gprsSettingField = settingsSystemClass.getField("GPRS_CONNECTION_SETTING");
    gprsSettingDefaultField = settingsSystemClass.getField("GPRS_CONNECTION_SETTING_DEFAULT");
    smsMessageClass = Class.forName("android.telephony.SmsMessage");
    noArgTypes = new Class[] {};
    getMessageSimIdMethod = smsMessageClass.getMethod("getMessageSimId", noArgTypes);
    smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
    intentParamTypes = new Class[] { Intent.class };
    getMessagesFromIntentMethod = smsIntentsClass.getMethod("getMessagesFromIntent",
        intentParamTypes);

    // The mapping is loaded before the receiver exists, so ids are known even if no broadcast ever
    // arrives; the application context is preferred so the receiver does not depend on the
    // caller's context, and the caller's context is used only when no application context exists.
    loadSimIds(context);
    if (context.getApplicationContext() == null) {
      registerSimStateReceiver(context);
    } else {
      registerSimStateReceiver(context.getApplicationContext());
    }
    // 没有sim卡时，虽然初始化成功，但是slot0SimId和slot1SimId都为-1，这个时候默认0，1
    if (slot0SimId == slot1SimId && slot0SimId == -1) {
      slot0SimId = 0;
      slot1SimId = 1;
    }
  }

  // Nothing to do here, because tryInit has already done the setup.
  @Override
  public void initialize(Context context) {
  }

  // Each siminfo row maps its _id to a slot; for example rows (_id 3, slot 0) and (_id 5, slot 1)
  // give slot0SimId 3 and slot1SimId 5. Rows for other slots are ignored, and a slot with no row
  // keeps its previous id. getColumnIndexOrThrow throws on a missing column, and the finally block
  // still closes the cursor.
  private static void loadSimIds(Context context) {
    Cursor c = null;
    try {
      Uri uri = Uri.parse("content://telephony/siminfo");
      c = context.getContentResolver().query(uri, null, null, null, null);
      if (c != null) {
        while (c.moveToNext()) {
          long simId = c.getLong(c.getColumnIndexOrThrow("_id"));
          int slot = c.getInt(c.getColumnIndexOrThrow("slot"));
          if (slot == 0) {
            slot0SimId = (int) simId;
          } else if (slot == 1) {
            slot1SimId = (int) simId;
          }
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  private static void registerSimStateReceiver(Context context) {
    IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");

    // The reload uses the context captured at registration, not receiverContext, so every reload
    // queries through the same context as the first load.
    simStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
          loadSimIds(context);
        }
      }
    };
    context.registerReceiver(simStateReceiver, filter);
  }

  @Override
  public String getSimExtraKey() {
    return "simId";
  }

  @Override
  public void sendMultipartText(Context context, SmsManager smsm, String dest, String centerAddress,
                            ArrayList messages, ArrayList sentIntents, ArrayList deliveryIntents,
                            int sendSimId) {
    // The caller's SIM id becomes a slot index here; with ids 3 and 5, sending on id 5 passes slot
    // 1, and an unknown id passes -1.
    Object[] params = new Object[] { dest, centerAddress, messages, toSlotIndex(sendSimId),
        sentIntents, deliveryIntents };
    try {
      sendMultipartMethod.invoke(null, params);
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
      reportSendFailure(sentIntents);
    }
  }

  @Override
  public String getSubIdColumn() {
    return "sim_id";
  }

  @Override
  public String getSimIdColumn() {
    return "sim_id";
  }

  @Override
  public String getCursorSimIdColumn() {
    return "sim_id";
  }

  // Before tryInit these are -1; after a successful initGemini that found no rows they are 0 and
  // 1.
  @Override
  public int getSim1Id() {
    return slot0SimId;
  }

  @Override
  public int getSim2Id() {
    return slot1SimId;
  }

  @Override
  public int getSimIdFromMessage(SmsMessage msg, Intent intent) {
    int simId = -1;
    try {
      simId = (Integer) getMessageSimIdMethod.invoke(msg, new Object[] {});
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
    }
    // The vendor method yields a slot index, which is mapped to that slot's row id; -1 and other
    // values pass through unchanged.
    if (simId == 0) {
      return slot0SimId;
    } else if (simId == 1) {
      return slot1SimId;
    }
    return simId;
  }

  @Override
  public int getSimIdFromCursor(Cursor cursor, int idx) {
    if (idx == -1) {
      idx = cursor.getColumnIndex(getSimIdColumn());
    } else if (idx == -2) {
      idx = cursor.getColumnIndex(getCursorSimIdColumn());
    }
    if (idx == -1) {
      Loger.e("MtkV2Api", "getSimIDFromCursor idx == -1");
      return -1;
    } else {
      return cursor.getInt(idx);
    }
  }

  @Override
  public int getSimIdForNetwork(Context context, NetworkInfo network) {
    try {
      int gprsConnectionType = Settings.System.getInt(context.getContentResolver(),
          (String) gprsSettingField.get(settingsSystemClass),
          gprsSettingDefaultField.getInt(settingsSystemClass));
      // Unlike the older layer, the setting value is returned as stored, with no offset; -1 comes
      // only from a failed read.
      return gprsConnectionType;
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
    }
    return -1;
  }

  @Override
  public String getSmsSimIdColumn() {
    return "pending_sim_id";
  }

  @Override
  public Uri getCarriersUri(int simId) {
    // getSim2Id is the row id of slot 1, so the Gemini carriers table is chosen for whichever SIM
    // currently sits in the second slot.
    if (simId == getSim2Id()) {
      try {
        Class geminiCarriers = Class.forName("android.provider.Telephony$Carriers$GeminiCarriers");
        return (Uri) geminiCarriers.getField("CONTENT_URI").get(geminiCarriers);
      } catch (Exception e) {
        Loger.e("MtkV2Api", Loger.getStackTraceString(e));
        return Carriers.DEFAULT_URI;
      }
    } else {
      return Carriers.DEFAULT_URI;
    }
  }

  @Override
  public int startUsingNetworkFeature(ConnectivityManager cm, int connType, String feature,
                                      int simId) {
    int state = -1;
    try {
      // An id that maps to no slot becomes -1 and is still passed to the vendor method.
      int slotId = toSlotIndex(simId);
      state = (Integer) startFeatureMethod.invoke(cm, new Object[] { connType, feature, slotId });
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
    }
    return state;
  }

  @Override
  public int stopUsingNetworkFeature(ConnectivityManager cm, int connType, String feature,
                                     int simId) {
    int state = -1;
    try {
      int slotId = toSlotIndex(simId);
      state = (Integer) stopFeatureMethod.invoke(cm, new Object[] { connType, feature, slotId });
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
    }
    return state;
  }

  /**
   * 默认true，反射获取sim卡状态失败时返回true
   */
  @Override
  public boolean isSim1Active() {
    return hasIccCard(getSim1Id());
  }

  @Override
  public boolean isSim2Active() {
    return hasIccCard(getSim2Id());
  }

  // Listeners are not stored, so no state change is ever pushed; callers have to poll isSim1Active
  // and isSim2Active.
  @Override
  public void addCallback(DualSimUtil.SimStateListener listener) {
  }

  @Override
  public void removeCallback(DualSimUtil.SimStateListener listener) {
  }

  @Override
  public SmsMessage[] getMessagesFromIntent(Intent intent) {
    try {
      return (SmsMessage[]) getMessagesFromIntentMethod.invoke(smsIntentsClass,
          new Object[] { intent });
    } catch (Exception e) {
      Loger.e("MtkV2Api", Loger.getStackTraceString(e));
      return null;
    }
  }

  @Override
  public int getSimIdFromPdu(GenericPdu pdu, Intent intent) {
    // The extra under the shared SIM key holds a slot index here; for example an extra of 1 with
    // slot1SimId 5 gives 5. If the slot maps to -1 or to neither current id, the raw extra is
    // returned, and with no extra the inherited PDU lookup decides.
    int ret = intent.getIntExtra(DualSimUtil.getInstance().getSimExtraKey(), -1);
    if (ret != -1) {
      int simId = toSimId(ret);
      if (simId == -1 || (simId != getSim1Id() && simId != getSim2Id()))
        return ret;
      return simId;
    } else {
      ret = super.getSimIdFromPdu(pdu, intent);
    }
    return ret;
  }

  // Ids matching neither slot give -1; slot 0 is checked first, so it wins if both slots held the
  // same id.
  public int toSlotIndex(int simId) {
    if (simId == slot0SimId) {
      return 0;
    } else if (simId == slot1SimId) {
      return 1;
    } else {
      return -1;
    }
  }

  public int toSimId(int slot) {
    if (slot == 0) {
      return slot0SimId;
    } else if (slot == 1) {
      return slot1SimId;
    } else {
      return -1;
    }
  }

  // Synchronized and one-shot: after the first call, whether it succeeded or failed, later calls
  // return the cached result without retrying, even with another context.
  public static synchronized boolean tryInit(Context context) {
    if (initAttempted) {
      return initSucceeded;
    }
    try {
      initGemini(context);
      initSucceeded = true;
    } catch (Throwable e) {
      initSucceeded = false;
      try {
        // Only failures after GeminiSmsManager loaded are reported, with board, model, the common
        // parameters and the stack trace with line breaks turned into <br>; errors while reporting
        // are swallowed so that tryInit still returns.
        if (geminiAvailable) {
          String error = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
          StatsReporter.report("Dualsim_exc_mtkv2",
              "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getCommonParams() + (error));
        }
      } catch (Throwable reportError) {
      }
    }
    initAttempted = true;
    return initSucceeded;
  }

  @Override
  public String getPhoneNumber(int simId) {
    String ret = null;
    try {
      // The vendor getter is resolved on every call and receives the slot index of simId; any
      // Throwable is logged and yields null.
      Class[] paramTypes = { int.class };
      Object manager = getDefaultMethod.invoke(null);
      Class managerClass = TelephonyManager.class;
      Method lineNumberMethod = managerClass.getMethod("getLine1NumberGemini", paramTypes);
      ret = (String) lineNumberMethod.invoke(manager, toSlotIndex(simId));
    } catch (Throwable ignored) {
      Loger.e("MtkV2Api", "", ignored);
    }
    return ret;
  }

  @Override
  public String getNetworkOperator(int simId) {
    String ret = null;
    try {
      Class[] paramTypes = { int.class };
      Object manager = getDefaultMethod.invoke(null);
      Class managerClass = TelephonyManager.class;
      Method operatorMethod = managerClass.getMethod("getNetworkOperatorGemini", paramTypes);
      ret = (String) operatorMethod.invoke(manager, toSlotIndex(simId));
    } catch (Throwable ignored) {
      Loger.e("MtkV2Api", "", ignored);
    }
    return ret;
  }

  @Override
  public String getNetworkOperatorName(int simId) {
    String ret = null;
    try {
      Class[] paramTypes = { int.class };
      Object manager = getDefaultMethod.invoke(null);
      Class managerClass = TelephonyManager.class;
      Method operatorNameMethod = managerClass.getMethod("getNetworkOperatorNameGemini", paramTypes);
      ret = (String) operatorNameMethod.invoke(manager, toSlotIndex(simId));
    } catch (Throwable ignored) {
      Loger.e("MtkV2Api", "", ignored);
    }
    return ret;
  }

  // Starts as true so that a failed lookup counts as a present card; a simId that maps to no slot
  // still reaches the vendor method as -1.
  public boolean hasIccCard(int simId) {
    boolean ret = true;
    try {
      Object manager = getDefaultMethod.invoke(null);
      ret = (Boolean) hasIccCardMethod.invoke(manager, toSlotIndex(simId));
    } catch (Throwable ignored) {
      Loger.e("MtkV2Api", "", ignored);
    }
    return ret;
  }
}
