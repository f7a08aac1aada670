/*
 * Implements the dual-SIM contract for devices that expose ASUS telephony classes, reaching every
 * vendor call through Method objects held in static fields. isAsusSupported must run first: it
 * fills those fields once through initReflection and caches the outcome, and all instance methods
 * depend on them. Most wrappers catch any failure, log it and fall back to the base class or to a
 * fixed value such as -1, null or true; sendMultipartText rethrows instead. SIM ids are 0 and 1,
 * and every SIM column name is "sub_id".
 */
package com.nordelor.coolsms.sim.dual.asus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.AddressUtil;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class AsusApi extends DualSimApi {
  /**
   * Set after the first isAsusSupported call whether it succeeded or not, so the reflective lookup
   * is never retried.
   */
  private static boolean reflectionInitialized;

  /**
   * True once the vendor reports multi-SIM mode; isAsusSupported sends a failure report only when
   * this is set.
   */
  private static boolean multiSimEnabled;
  private static boolean asusSupported;

  private static Method telephonyManagerGetDefault;
  private static Method hasIccCardMethod;
  private static Method getSubIdMethod;

  private static Method startNetworkFeatureMethod;
  private static Method intentsGetInstanceMethod;
  private static Method getMessagesFromIntentMethod;
  private static Method sendMultipartMethod;
  private static Method divideMessageMethod;
  private static Method smsManagerGetDefault;
  private static Method line1NumberMethod;
  private static Method subscriberIdMethod;
  private static Method networkOperatorMethod;
  private static Method networkOperatorNameMethod;
  private static Method simStateMethod;

  private static Method requestRouteIntMethod;
  private static Method requestRouteInetMethod;
  private static Method preferredDataSubMethod;

  /**
   * Any missing class or method throws out of here, which isAsusSupported records as unsupported;
   * the multi-SIM check runs before the other lookups, so a single-SIM device fails early.
   */
  private static void initReflection(Context context) throws Exception {
    Class telephonyManagerClass = Class.forName("com.asus.telephony.AsusTelephonyManager");
    telephonyManagerGetDefault = telephonyManagerClass.getDeclaredMethod("getDefault");

    Method isMultiSimEnabledMethod = telephonyManagerClass.getDeclaredMethod("isMultiSimEnabled");
    // The local shadows the static field of the same name, hence the class-qualified assignment
    // below.
    boolean multiSimEnabled = (Boolean) isMultiSimEnabledMethod.invoke(telephonyManagerGetDefault.invoke(null));
    if (!multiSimEnabled) {
      throw new RuntimeException("not multi sim enabled");
    } else {
      AsusApi.multiSimEnabled = true;
    }
    preferredDataSubMethod = telephonyManagerClass.getDeclaredMethod("getPreferredDataSubscription", Context.class);

    hasIccCardMethod = telephonyManagerClass.getDeclaredMethod("hasIccCard", int.class);
    line1NumberMethod = telephonyManagerClass.getDeclaredMethod("getLine1Number", int.class);
    subscriberIdMethod = telephonyManagerClass.getDeclaredMethod("getSubscriberId", int.class);
    networkOperatorMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperator", int.class);
    networkOperatorNameMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperatorName", int.class);
    simStateMethod = telephonyManagerClass.getDeclaredMethod("getSimState", int.class);

    Class smsManagerClass = Class.forName("com.asus.telephony.AsusMSimSmsManager");
    smsManagerGetDefault = smsManagerClass.getDeclaredMethod("getDefault");

    sendMultipartMethod = smsManagerClass.getDeclaredMethod("sendMultipartTextMessage",
        String.class, String.class, ArrayList.class,
        ArrayList.class, ArrayList.class, int.class);

    divideMessageMethod = smsManagerClass.getDeclaredMethod("divideMessage", String.class);

    Class intentsClass = Class.forName("com.asus.telephony.AsusTelephony$Sms$Intents");
    intentsGetInstanceMethod = intentsClass.getDeclaredMethod("getInstance");
    getMessagesFromIntentMethod = intentsClass.getDeclaredMethod("getMessagesFromIntent", Intent.class);

    Class smsMessageClass = Class.forName("android.telephony.SmsMessage");
    getSubIdMethod = smsMessageClass.getDeclaredMethod("getSubId");

    Class asusUtilsClass = Class.forName("com.asus.telephony.AsusUtils");
    startNetworkFeatureMethod = asusUtilsClass.getDeclaredMethod("startUsingNetworkFeature", int.class, String.class, Context.class);

    // Only one requestRouteToHost form is kept: the int-address one when present, otherwise the
    // InetAddress one; if neither exists the whole setup fails.
    try {
      requestRouteIntMethod = asusUtilsClass.getDeclaredMethod("requestRouteToHost", int.class, int.class, Context.class);
    } catch (Throwable e) {
      requestRouteInetMethod = asusUtilsClass.getDeclaredMethod("requestRouteToHost", int.class, InetAddress.class, Context.class);
    }

    // Both switch methods are required; startUsingNetworkFeature uses them to move to the
    // requested SIM before asking for the feature.
    startIntelSwitchMethod = asusUtilsClass.getDeclaredMethod("startIntelSwitchFunction", Context.class, int.class);
    isIntelSwitchDoneMethod = asusUtilsClass.getDeclaredMethod("isIntelSwitchFunctionDone", Context.class, int.class);

  }

  private static Method startIntelSwitchMethod;
  private static Method isIntelSwitchDoneMethod;

  private static boolean isIntelSwitchDone(Context context, int simId) throws Exception {
    return (Boolean) isIntelSwitchDoneMethod.invoke(null, context, simId);
  }

  private static void startIntelSwitch(Context context, int simId) throws Exception {
    startIntelSwitchMethod.invoke(null, context, simId);
  }

  /**
   * Nothing is set up per instance; the reflective state comes from isAsusSupported.
   */
  @Override
  public void initialize(Context context) {
  }

  @Override
  public String getSimExtraKey() {
    return "subscription";
  }

  @Override
  public ArrayList divideMessage(Context context, SmsManager manager, String text, int simId) {
    try {
      // Uses the vendor SMS manager's splitter, ignoring the passed manager and simId; on any
      // failure, including setup never having run, it falls back to SmsDivider.
      return (ArrayList) divideMessageMethod.invoke(smsManagerGetDefault.invoke(null), text);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return super.divideMessage(context, manager, text, simId);
  }

  @Override
  public boolean requestRouteToHost(ConnectivityManager connectivitymanager, int hostAddress, int simId) {
    try {
      if (requestRouteIntMethod != null) {
        // Network type 2 is passed whatever simId is. The InetAddress form needs the int converted
        // through AddressUtil first, and if both fields are null or the call fails, the base
        // routing is used.
        return (Boolean) requestRouteIntMethod.invoke(null, 2, hostAddress, MmsApp.getApplication());
      } else if (requestRouteInetMethod != null) {
        InetAddress addr = AddressUtil.toInetAddress(hostAddress);
        return (Boolean) requestRouteInetMethod.invoke(null, 2, addr, MmsApp.getApplication());
      }
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }

    return super.requestRouteToHost(connectivitymanager, hostAddress, simId);
  }

  @Override
  public SmsMessage[] getMessagesFromIntent(Intent intent) {
    try {
      Object intents = intentsGetInstanceMethod.invoke(null);
      return (SmsMessage[]) getMessagesFromIntentMethod.invoke(intents, intent);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return super.getMessagesFromIntent(intent);

  }

  @Override
  public void sendMultipartText(Context context, SmsManager manager, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
    try {
      // The passed manager and context are not used; any failure is rethrown as RuntimeException,
      // so callers must catch it, and no sent intent is notified here.
      sendMultipartMethod.invoke(smsManagerGetDefault.invoke(null), destinationAddress, scAddress, parts,
          sentIntents, deliveryIntents, simId);
    } catch (Throwable ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getSubIdColumn() {
    return "sub_id";
  }

  @Override
  public String getSimIdColumn() {
    return "sub_id";
  }

  @Override
  public String getCursorSimIdColumn() {
    return "sub_id";
  }


  @Override
  public int getSim1Id() {
    // SIM ids are the slot indexes 0 and 1, used as the int argument of the vendor per-slot calls
    // such as hasIccCard.
    return 0;
  }

  @Override
  public int getSim2Id() {
    return 1;
  }

  @Override
  public int getSimIdFromMessage(SmsMessage message, Intent intent) {
    int simId = -1;
    try {
      // Reads the sub id the message carries; -1 is returned if the call fails.
      simId = (Integer) getSubIdMethod.invoke(message);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return simId;
  }

  @Override
  public int getSimIdForNetwork(Context context, NetworkInfo nwInfo) {
    try {
      Object telephonyManager = telephonyManagerGetDefault.invoke(null);
      // Answers with the vendor's preferred data subscription regardless of nwInfo, or -1 on
      // failure.
      return (Integer) preferredDataSubMethod.invoke(telephonyManager, MmsApp.getApplication());
    } catch (Throwable e) {
      Loger.e("AsusApi", "", e);
    }
    return -1;
  }

  @Override
  public String getSmsSimIdColumn() {
    return "sub_id";
  }

  @Override
  public int startUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId) {
    // use AsusUtils; 3 is returned when the switch or the request fails
    int result = 3;
    try {
      Context context = MmsApp.getApplication();
      // If the switch to simId is not done, starts it and polls every 2 seconds. The loop sleeps
      // for i from 0 to 8 and returns 3 on reaching i 9, so it waits at most 9 sleeps, 18 seconds,
      // before giving up, blocking the calling thread for that time.
      if (!isIntelSwitchDone(context, simId)) {
        startIntelSwitch(context, simId);
        for (int i = 0; i < 10; i++) {
          if (i == 9) {
            return result;
          }
          Thread.sleep(2000);
          if (isIntelSwitchDone(context, simId)) {
            break;
          }
        }
      }
      result = (Integer) startNetworkFeatureMethod.invoke(null, type, feature, context);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return result;
  }

  @Override
  public int stopUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId) {
    // Stops through the platform ConnectivityManager directly; simId is not used.
    return connectivitymanager.stopUsingNetworkFeature(type, feature);
  }

  @Override
  public boolean isSim1Active() {
    return hasSimCard(getSim1Id());
  }

  @Override
  public boolean isSim2Active() {
    return hasSimCard(getSim2Id());
  }

  /**
   * No listeners are kept, so a SimStateListener added here is never called.
   */
  @Override
  public void addCallback(DualSimUtil.SimStateListener callback) {
  }

  @Override
  public void removeCallback(DualSimUtil.SimStateListener callback) {
  }

  private boolean hasSimCard(int simId) {
    // Starts true, so a failed lookup reports the SIM as present.
    boolean hasSim = true;
    try {
      Object telephonyManager = telephonyManagerGetDefault.invoke(null);
      hasSim = (Boolean) hasIccCardMethod.invoke(telephonyManager, simId);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return hasSim;
  }

  @Override
  public String getPhoneNumber(int simslot) {
    // The slot-based reads share one pattern: fetch the vendor manager, call the per-slot method,
    // and return null after logging if either step fails.
    String phoneNum = null;
    try {
      Object telephonyManager = telephonyManagerGetDefault.invoke(null);
      phoneNum = (String) line1NumberMethod.invoke(telephonyManager, simslot);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return phoneNum;
  }

  @Override
  public String getNetworkOperator(int simId) {
    String operator = null;
    try {
      Object telephonyManager = telephonyManagerGetDefault.invoke(null);
      operator = (String) networkOperatorMethod.invoke(telephonyManager, simId);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return operator;
  }

  @Override
  public String getNetworkOperatorName(int simslot) {
    String operatorName = null;
    try {
      Object telephonyManager = telephonyManagerGetDefault.invoke(null);
      operatorName = (String) networkOperatorNameMethod.invoke(telephonyManager, simslot);
    } catch (Throwable ex) {
      Loger.e("AsusApi", "", ex);
    }
    return operatorName;
  }

  public static synchronized boolean isAsusSupported(Context context) {
    // Later calls return the cached answer; synchronized keeps two first callers from running
    // setup together.
    if (reflectionInitialized) {
      return asusSupported;
    }
    try {
      initReflection(context);
      asusSupported = true;
    } catch (Throwable ex) {
      asusSupported = false;

      try {
        // A report goes out only when setup failed after the multi-SIM check passed. It carries
        // board, model, device info and the stack trace with line breaks turned into <br>, and
        // errors while reporting are swallowed.
        if (multiSimEnabled) {
          Throwable th = ex;
          String stackTrace = Log.getStackTraceString(th).replace("\n", "<br>");
          StatsReporter.reportEvent("Dualsim_exc_asus",
              "board:" + Build.BOARD
                  + ",model:" + Build.MODEL
                  + "," + StatsReporter.getDeviceInfo()
                  + ",detail:" + stackTrace);
        }
      } catch (Throwable e) {
      }

    }
    reflectionInitialized = true;
    return asusSupported;
  }
}
