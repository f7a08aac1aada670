/*
 * Adapts the dual-SIM interface to an older MediaTek telephony layer by resolving all vendor
 * classes, methods and constants through reflection in the constructor, so construction throws if
 * any of them is missing and later calls reuse the cached handles. SIM readiness is kept in two
 * flags. The constructor seeds them from the per-slot SIM state, and the broadcast receiver that
 * initialize registers refreshes them and notifies listeners added through addCallback when either
 * flag flips. Sending, network-feature requests and per-slot telephony queries pass the caller's
 * SIM id straight through as the Gemini index, and reflection failures are logged and turned into
 * -1, null or a send-failure report.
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
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.android.telephony.Telephony.Carriers;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

// Mediatek dualsim
@SuppressWarnings({"rawtypes", "unchecked"})
public class MtkApi extends DualSimApi {
  // The reflection handles below are resolved once in the constructor; a missing class, method or
  // field makes the constructor throw instead of leaving a half-built object.
  private Class geminiSmsManagerClass;
  private Class[] geminiSendParamTypes;
  private final Method sendMultipartMethod;
  private Class connectivityClass;
  private Class[] featureParamTypes;
  private final Method startFeatureMethod;
  private final Method stopFeatureMethod;
  private final Class iccCardClass;
  private final Field iccStateKeyField;
  private final Field iccReadyField;
  private final Field iccImsiField;
  private final Field iccLoadedField;
  private final Class telephonyClass;
  private final Class[] noParamTypes;
  private final Class[] intParamTypes;
  private final Method getDefaultMethod;
  private final Method getSimStateMethod;
  private final Field simStateReadyField;
  private final Class phoneClass;
  private final Field geminiSim1Field;
  private final Field geminiSim2Field;
  private final Field geminiSimIdKeyField;
  private final Class settingsSystemClass;
  private final Field gprsSettingField;
  private final Field gprsSettingDefaultField;
  private final Class smsMessageClass;
  private final Class[] noArgTypes;
  private final Method getMessageSimIdMethod;
  private final Class smsIntentsClass;
  private final Class[] intentParamTypes;
  private final Method getMessagesFromIntentMethod;

  // Read by isSim1Active and isSim2Active; the constructor seeds them and the SIM state receiver
  // recomputes them on each broadcast.
  private boolean sim1Ready = false;
  private boolean sim2Ready = false;

  // Created only by initialize, so addCallback and removeCallback need initialize to have run
  // first.
  private ArrayList listeners;
  private IntentFilter stateFilter;
  private BroadcastReceiver stateReceiver;

  public MtkApi() throws Exception {
    geminiSmsManagerClass = Class.forName("android.telephony.gemini.GeminiSmsManager");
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

    iccCardClass = Class.forName("com.android.internal.telephony.IccCard");
    iccStateKeyField = iccCardClass.getField("INTENT_KEY_ICC_STATE");
    iccReadyField = iccCardClass.getField("INTENT_VALUE_ICC_READY");
    iccImsiField = iccCardClass.getField("INTENT_VALUE_ICC_IMSI");
    iccLoadedField = iccCardClass.getField("INTENT_VALUE_ICC_LOADED");
    telephonyClass = Class.forName("android.telephony.TelephonyManager");
    noParamTypes = new Class[] {};
    intParamTypes = new Class[] { int.class };
    getDefaultMethod = telephonyClass.getMethod("getDefault", noParamTypes);
    getSimStateMethod = telephonyClass.getMethod("getSimStateGemini", intParamTypes);
    simStateReadyField = telephonyClass.getField("SIM_STATE_READY");
    phoneClass = Class.forName("com.android.internal.telephony.Phone");
    geminiSim1Field = phoneClass.getField("GEMINI_SIM_1");
    geminiSim2Field = phoneClass.getField("GEMINI_SIM_2");
    geminiSimIdKeyField = phoneClass.getField("GEMINI_SIM_ID_KEY");
    settingsSystemClass = Class.forName("android.provider.Settings$System");
    gprsSettingField = settingsSystemClass.getField("GPRS_CONNECTION_SETTING");
    gprsSettingDefaultField = settingsSystemClass.getField("GPRS_CONNECTION_SETTING_DEFAULT");
    smsMessageClass = Class.forName("android.telephony.SmsMessage");
    noArgTypes = new Class[] {};
    getMessageSimIdMethod = smsMessageClass.getMethod("getMessageSimId", noArgTypes);
    smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
    intentParamTypes = new Class[]{Intent.class};
    getMessagesFromIntentMethod = smsIntentsClass.getMethod("getMessagesFromIntent",
        intentParamTypes);

    // getDefault is static, hence the null receiver; the two Phone constants are the slot
    // arguments given to getSimStateGemini.
    Object telephonyManager = getDefaultMethod.invoke(null);
    int sim1State = (Integer) getSimStateMethod.invoke(telephonyManager,
        geminiSim1Field.getInt(phoneClass));
    int sim2State = (Integer) getSimStateMethod.invoke(telephonyManager,
        geminiSim2Field.getInt(phoneClass));

    // A slot counts as ready only when its state equals SIM_STATE_READY; any other state leaves
    // its flag false.
    int simReady = simStateReadyField.getInt(telephonyManager);
    if (simReady == sim1State) sim1Ready = true;
    if (simReady == sim2State) sim2Ready = true;
  }

  @Override
  public void initialize(Context context) {
    registerStateReceiver(context);
  }

  // Each call replaces the listener list, so listeners added before a second call are dropped.
  private void registerStateReceiver(Context context) {
    listeners = new ArrayList();
    stateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
          try {
            // The ICC state string belongs to the slot the broadcast is about; readyFlag treats
            // READY, IMSI and LOADED alike as ready.
            String iccState = intent.getStringExtra((String) iccStateKeyField.get(iccCardClass));
            // The previous values are kept so that listeners are called only on a real change.
            boolean oldSim1S = sim1Ready;
            boolean oldSim2S = sim2Ready;
            boolean readyFlag = ((String) iccReadyField.get(iccCardClass)).equals(iccState) ||
                ((String) iccImsiField.get(iccCardClass)).equals(iccState) ||
                ((String) iccLoadedField.get(iccCardClass)).equals(iccState);

            // Both flags are first recomputed from the current per-slot state, exactly as in the
            // constructor.
            Object telephonyManager = getDefaultMethod.invoke(null);
            int sim1State = (Integer) getSimStateMethod.invoke(telephonyManager,
                geminiSim1Field.getInt(phoneClass));
            int sim2State = (Integer) getSimStateMethod.invoke(telephonyManager,
                geminiSim2Field.getInt(phoneClass));

            int simReady = simStateReadyField.getInt(telephonyManager);
            if (simReady == sim1State) {
              sim1Ready = true;
            } else {
              sim1Ready = false;
            }
            if (simReady == sim2State) {
              sim2Ready = true;
            } else {
              sim2Ready = false;
            }

            // The slot named in the broadcast is then also gated by readyFlag. For example, if the
            // state query says READY for the second SIM but its broadcast carries an ICC state
            // outside the three ready values, sim2Ready ends false. The other slot keeps the value
            // from the state query.
            int extraSimId = intent.getIntExtra(
                (String) geminiSimIdKeyField.get(phoneClass), -1);
            if (extraSimId == geminiSim1Field.getInt(phoneClass)) {
              sim1Ready = sim1Ready && readyFlag;
            } else if (extraSimId == geminiSim2Field.getInt(phoneClass)) {
              sim2Ready = sim2Ready && readyFlag;
            }

            // Listeners get both flags together, and only when at least one of them changed.
            if (oldSim1S != sim1Ready || oldSim2S != sim2Ready) {
              for (int i = 0; i < listeners.size(); i++) {
                ((DualSimUtil.SimStateListener) listeners.get(i)).onSimStateChanged(sim1Ready, sim2Ready);
              }
            }
          } catch (Exception e) {
            // A reflection failure part-way leaves the flags with whatever was assigned before it
            // and notifies no one.
            Loger.e("MtkApi", Loger.getStackTraceString(e));
          }
        }
      }
    };
    context.registerReceiver(stateReceiver, stateFilter);
  }

  @Override
  public String getSimExtraKey() {
    return "simId";
  }

  @Override
  public void sendMultipartText(Context context, SmsManager smsm, String dest, String centerAddress,
                            ArrayList messages, ArrayList sentIntents, ArrayList deliveryIntents,
                            int sendSimId) {
    // The argument order must match geminiSendParamTypes exactly; sendSimId is used directly as
    // the Gemini SIM index because this class's SIM ids are 0 and 1.
    Object[] params = new Object[] { dest, centerAddress, messages, sendSimId, sentIntents,
        deliveryIntents };
    try {
      // The Gemini send method is static, so it is invoked with a null receiver.
      sendMultipartMethod.invoke(null, params);
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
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

  // SIM ids here are the slot indices themselves, so no id-to-slot mapping happens anywhere in
  // this class.
  @Override
  public int getSim1Id() {
    return 0;
  }

  @Override
  public int getSim2Id() {
    return 1;
  }

  @Override
  public int getSimIdFromMessage(SmsMessage msg, Intent intent) {
    // Stays -1 when the vendor method is missing or throws.
    int simId = -1;
    try {
      simId = (Integer) getMessageSimIdMethod.invoke(msg, new Object[] {});
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
    }
    return simId;
  }

  @Override
  public int getSimIdFromCursor(Cursor cursor, int idx) {
    // idx -1 and -2 are sentinels asking for a lookup of the sim id column or the cursor sim id
    // column; both resolve to sim_id here. A column absent from the cursor gives -1 from
    // getColumnIndex, which is logged and returned as the id.
    if (idx == -1) {
      idx = cursor.getColumnIndex(getSimIdColumn());
    } else if (idx == -2) {
      idx = cursor.getColumnIndex(getCursorSimIdColumn());
    }
    if (idx == -1) {
      Loger.e("MtkApi", "getSimIDFromCursor idx == -1");
      return -1;
    } else {
      return cursor.getInt(idx);
    }
  }

  @Override
  public int getSimIdForNetwork(Context context, NetworkInfo network) {
    int simId = -1;
    try {
      // The setting's name and default are read by reflection, then the stored value is decoded as
      // 0 to -1 and n to n - 1; for example a stored 2 gives SIM id 1.
      int gprsConnectionType = Settings.System.getInt(context.getContentResolver(),
          (String) gprsSettingField.get(settingsSystemClass),
          gprsSettingDefaultField.getInt(settingsSystemClass));
      if (gprsConnectionType == 0) {
        simId = -1;
      } else {
        simId = gprsConnectionType - 1;
      }
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
    }
    return simId;
  }

  @Override
  public String getSmsSimIdColumn() {
    return "pending_sim_id";
  }

  @Override
  public Uri getCarriersUri(int simId) {
    // Only the second SIM uses the vendor GeminiCarriers table; the first SIM, any other id and a
    // failed lookup all get the default carriers URI.
    if (simId == getSim2Id()) {
      try {
        Class geminiCarriers = Class.forName("android.provider.Telephony$Carriers$GeminiCarriers");
        return (Uri) geminiCarriers.getField("CONTENT_URI").get(geminiCarriers);
      } catch (Exception e) {
        Loger.e("MtkApi", Loger.getStackTraceString(e));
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
      // The vendor method's int result is returned unchanged; -1 means the reflective call failed.
      state = (Integer) startFeatureMethod.invoke(cm, new Object[] { connType, feature, simId });
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
    }
    return state;
  }

  @Override
  public int stopUsingNetworkFeature(ConnectivityManager cm, int connType, String feature,
      int simId) {
    int state = -1;
    try {
      state = (Integer) stopFeatureMethod.invoke(cm, new Object[] {connType, feature, simId});
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
    }
    return state;
  }

  @Override
  public boolean isSim1Active() {
    return sim1Ready;
  }

  @Override
  public boolean isSim2Active() {
    return sim2Ready;
  }

  @Override
  public void addCallback(DualSimUtil.SimStateListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeCallback(DualSimUtil.SimStateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public SmsMessage[] getMessagesFromIntent(Intent intent) {
    try {
      // Returns null rather than an empty array when the vendor call fails, so callers must check
      // for null.
      return (SmsMessage[]) getMessagesFromIntentMethod.invoke(smsIntentsClass, new Object[]{intent});
    } catch (Exception e) {
      Loger.e("MtkApi", Loger.getStackTraceString(e));
      return null;
    }
  }

  @Override
  public String getPhoneNumber(int simId) {
    // Unlike the cached handles, this getter is looked up on every call; any Throwable, including
    // a missing method, is logged and yields null.
    String ret = null;
    try {
      Class[] paramTypes = { int.class };
      Object manager = getDefaultMethod.invoke(null);
      Class managerClass = TelephonyManager.class;
      Method lineNumberMethod = managerClass.getMethod("getLine1NumberGemini", paramTypes);
      ret = (String) lineNumberMethod.invoke(manager, simId);
    } catch (Throwable ignored) {
      Loger.e("MtkApi", "", ignored);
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
      ret = (String) operatorMethod.invoke(manager, simId);
    } catch (Throwable ignored) {
      Loger.e("MtkApi", "", ignored);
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
      ret = (String) operatorNameMethod.invoke(manager, simId);
    } catch (Throwable ignored) {
      Loger.e("MtkApi", "", ignored);
    }
    return ret;
  }
}
