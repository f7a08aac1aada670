/*
 * Adapts the app's dual-SIM interface to SmsManager.getDefault(int) and
 * TelephonyManager.getFeature(String, int), both reached by reflection. The static
 * isDualSimSupported runs setUp at most once, which resolves those methods into static fields and
 * fixes the SIM ids to 0 and 1. Instance methods treat the SIM id, phone id and sub id as the same
 * number and pass it straight to those calls.
 */
package com.nordelor.coolsms.dualsim.kitkat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CherryKitKatApi extends DualSimApi {
    public static String TAG = "CherryKitKatApi";
    /**
     * initAttempted and initResult cache the single setup outcome. methodsResolved is set once
     * both main lookups succeed, and only failures after that point are reported.
     */
    private static boolean initAttempted;
    private static boolean initResult;
    private static boolean methodsResolved;
    private static Context appContext;

    public static Class smsManagerClass = null;
    public static Class telephonyManagerClass = null;
    public static Class smsMessageClass = null;
    public static Class networkInfoClass = null;
    public static Class connectivityManagerClass = null;
    public static Class intentClass = null;

    private static Method getDefaultSmsManagerMethod;
    private static Method getFeatureMethod;
    private static Method getPhoneCountMethod;

    private static int slotIndexA = -1;
    private static int slotIndexB = -1;

    /**
     * Fixed to 0 and 1 once setUp completes; they stay -1 otherwise.
     */
    private static int defaultSimId = -1;
    private static int secondSimId = -1;

    protected static void setUp(Context context) throws Exception {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // Fails before methodsResolved is set, so this case is not reported.
        if (!DualSimUtil.getSmsSimIdColumn()) {
            throw new RuntimeException(TAG + " dual sim not support");
        }
        try {
            smsManagerClass = SmsManager.class;
            telephonyManagerClass = TelephonyManager.class;

            getDefaultSmsManagerMethod = smsManagerClass.getDeclaredMethod("getDefault", int.class);
            getFeatureMethod = telephonyManagerClass.getDeclaredMethod("getFeature", String.class, int.class);
            methodsResolved = true;
            getPhoneCountMethod = telephonyManagerClass.getDeclaredMethod("getPhoneCount");
            // getPhoneCount is invoked with a null receiver; if the call throws, setUp fails.
            int phoneCount = (int) getPhoneCountMethod.invoke(null);

            defaultSimId = 0;
            secondSimId = 1;
        } catch (Error e) {
            throw e;
        } catch (Exception e1) {
            throw e1;
        }
    }

    @Override
    public void initialize(Context context) {
    }

    /**
     * Both mappings are identities, because this API indexes SIMs directly by phone id.
     */
    public int subIdToPhoneId(int subId) {
        return subId;
    }

    public int phoneIdToSubId(int phoneId) {
        return phoneId;
    }

    /**
     * Returns null: this API uses no SIM extra key.
     */
    @Override
    public String getSimExtraKey() {
        return null;
    }

    /**
     * Returns null when getDefault(int) cannot be invoked, and sendMultipartText then sends
     * through the manager passed in.
     */
    private SmsManager getSmsManagerForSim(int simId) {
        SmsManager mgr = null;
        int sub = subIdToPhoneId(simId);
        try {
            mgr = (SmsManager) getDefaultSmsManagerMethod.invoke(null, sub);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mgr;
    }

    @Override
    public void sendMultipartText(Context context, SmsManager originManager, String destmb, String address, ArrayList msgs,
                                  ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        SmsManager mgr = getSmsManagerForSim(simId);
        if (mgr == null) {
            mgr = originManager;
        }
        mgr.sendMultipartTextMessage(destmb, address, msgs, sentIntents, deliveryIntents);
    }

    /**
     * Every SIM-id column, including the SMS one, is the constant phone_id.
     */
    @Override
    public String getSubIdColumn() {
        return "phone_id";
    }

    @Override
    public String getSimIdColumn() {
        return "phone_id";
    }

    @Override
    public String getCursorSimIdColumn() {
        return "phone_id";
    }

    @Override
    public int getSim1Id() {
        return defaultSimId;
    }

    @Override
    public int getSim2Id() {
        return secondSimId;
    }

    /**
     * A missing extra yields 0, the first SIM. The value is returned as is because the mapping is
     * an identity.
     */
    @Override
    public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
        int phoneId = -1;
        try {
            phoneId = intent.getIntExtra(getSubIdKey(), 0);
            return phoneIdToSubId(phoneId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return phoneId;
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        return 0;
    }

    @Override
    public String getSmsSimIdColumn() {
        return "phone_id";
    }

    /**
     * Falls back to the plain "enableMMS" feature when getFeature cannot be invoked. For example,
     * SIM 1 asks getFeature("enableMMS", 1) for that SIM's feature name.
     */
    private String getMmsFeatureName(int subId) {
        String mmsFeature = "enableMMS";
        try {
            mmsFeature = (String) getFeatureMethod.invoke(null, "enableMMS", subId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mmsFeature;
    }

    /**
     * The feature passed in is ignored and replaced by the per-SIM MMS feature name;
     * stopUsingNetworkFeature does the same so that both calls use a matching name.
     */
    @Override
    public int startUsingNetworkFeature(ConnectivityManager connMgr, int type,
                                        String feature, int phoneId) {
        int subId = phoneId;
        feature = this.getMmsFeatureName(subId);
        return connMgr.startUsingNetworkFeature(type, feature);
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connMgr, int type,
                                       String feature, int phoneId) {
        int subId = phoneId;
        feature = this.getMmsFeatureName(subId);
        return connMgr.stopUsingNetworkFeature(type, feature);
    }

    /**
     * Both SIMs are always reported active, with no card check.
     */
    @Override
    public boolean isSim1Active() {
        return true;
    }

    @Override
    public boolean isSim2Active() {
        return true;
    }

    @Override
    public void addCallback(final DualSimUtil.SimStateListener callback) {
    }

    @Override
    public void removeCallback(final DualSimUtil.SimStateListener callback) {
    }

    /**
     * Looked up once from the stored application context and reused.
     */
    TelephonyManager telephonyManager = null;

    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * The phoneId is ignored, so the number and both operator values come from the default
     * TelephonyManager.
     */
    @Override
    public String getPhoneNumber(int phoneId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getLine1Number();
    }

    @Override
    public String getNetworkOperator(int phoneId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getNetworkOperator();
    }

    @Override
    public String getNetworkOperatorName(int phoneId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Synchronized, so setUp runs at most once per process, and the result is cached whether it
     * succeeded or failed. The failure report is sent only once methodsResolved is true, and an
     * exception while reporting is swallowed.
     */
    public static synchronized boolean isDualSimSupported(Context context) {
        if (!initAttempted) {
            try {
                setUp(context);
                initResult = true;
            } catch (Throwable error) {
                initResult = false;
                try {
                    if (methodsResolved) {
                        String detail = ",detail:" + Log.getStackTraceString(error).replace("\n", "<br>");
                        StatsReporter.report("Dualsim_exc_cherry", "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getCommonParams() + detail);
                    }
                } catch (Throwable empty) {
                }
            }
            initAttempted = true;
        }
        return initResult;
    }
}
