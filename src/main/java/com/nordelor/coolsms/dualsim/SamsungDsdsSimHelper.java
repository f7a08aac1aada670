/*
 * Adapts the app's dual-SIM interface to Samsung devices that expose a DSDS plug-in service. It
 * reaches that service, and a few hidden platform members, only through reflection.
 * isSamsungDualSim must run first: it calls initDsds, which stores the reflection handles in
 * static fields shared by every instance, and it caches the verdict. Sending, data-network
 * selection, routing and SIM queries each fetch the service with getService("DSDS") and invoke a
 * cached method on it, mostly falling back to the plain SmsManager or ConnectivityManager call
 * when reflection throws. SIM 1 is id 0 and SIM 2 is id 1 throughout, and -1 marks an unknown SIM.
 */
package com.nordelor.coolsms.dualsim;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.KiesDeviceInfo;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.transaction.SmsDivider;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Samsung Galaxy S手机的双卡相关代码
 * 由于Samsung的代码兼容问题，直接在代码中使用比较有难度，这边用反射来实现
 */
public class SamsungDsdsSimHelper extends  DualSimApi {
    /**
     * Detection state owned by isSamsungDualSim: checked makes the result sticky, and
     * initSucceeded records only whether initDsds completed, which can differ from supported after
     * the model checks.
     */
    private static boolean supported = false;
    private static boolean initSucceeded = false;
    private static boolean checked = false;

    /**
     * Platform network-type values for the second SIM, read from hidden ConnectivityManager
     * constants in initDsds; -1 means the constant was not found. mmsFeatureName likewise stays
     * null when no second-SIM MMS feature constant exists.
     */
    private static int mobile2Type = -1;
    private static int mobile2MmsType = -1;
    private static String mmsFeatureName = null;

    /**
     * Reflection handles filled by initDsds; until it succeeds, the methods that use them throw,
     * and most callers catch and log that.
     */
    private static Class serviceManagerClass;
    private static Class[] serviceArgTypes;
    private static Method getServiceMethod;
    private static Class dsdsServiceClass;
    private static Method divideMessageMethod;
    private static Class[] divideMessageArgTypes;
    private static Method sendMultipartMethod;
    private static Class[] multipartArgTypes;
    private static Method startFeatureMethod;
    private static Class[] startFeatureArgTypes;
    private static Method stopFeatureMethod;
    private static Class[] stopFeatureArgTypes;
    private static Method switchToSim1Method;
    private static Class[] noArgTypes;
    private static Method switchToSim2Method;
    private static Class[] noArgTypesSim2;
    private static Method getDataSimSlotMethod;
    private static Class[] noArgTypesDataSlot;
    private static Method hasIccCardMethod;
    private static Class[] hasIccCardArgTypes;
    private static Method requestRouteToHostMethod;
    private static Class smsIntentsClass;
    private static Method getMessagesFromIntentMethod;
    private static Class[] intentArgTypes;
    private static Class smsMessageClass;
    private static Method getSimIdentifierMethod;
    private static Class[] noArgTypesSmsMessage;
    /**
     * Optional; left null when MultiSimConnectivityManager lacks the method, and each caller then
     * uses the stored constants instead.
     */
    private static Method getTypeMobileFromSimSlotMethod;

    /**
     * Does no setup of its own; all static state comes from isSamsungDualSim.
     */
    public SamsungDsdsSimHelper() throws Exception {
        // noop
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public String getSimExtraKey() {
        return "sim_id";
    }

    @Override
    public ArrayList divideMessage(Context context, SmsManager smsManager,String text, int phoneId) {
        // The id handed to SmsDivider comes from the app's unicode setting: UNICODE_SIM_ID when
        // enabled, DEFAULT_SIM_ID otherwise.
        int inphoneId = MmsConfig.DEFAULT_SIM_ID;
        if (MmsConfig.isUnicodeEnabled(context)) {
            inphoneId = MmsConfig.UNICODE_SIM_ID;
        }
        try {
            return SmsDivider.divideMessage(smsManager, text, inphoneId);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "useUnicode divideMessage failed", t);
            // Any failure of the id-aware split falls back to the plain two-argument split.
            return SmsDivider.divideMessage(smsManager,text);
        }
    }

    @Override
    public void putSimIdExtra(Intent intent, int simId) {
        intent.putExtra("simId", simId);
    }

    @Override
    public void sendMultipartText(Context context, SmsManager smsManager,String destination, String scAddress, ArrayList parts,
        ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        // phoneId carries the unicode choice, as in divideMessage, while simId selects the sending
        // SIM inside the DSDS service.
        int phoneId = MmsConfig.DEFAULT_SIM_ID;
        if (MmsConfig.isUnicodeEnabled(context)) {
            phoneId = MmsConfig.UNICODE_SIM_ID;
        }
        try {
            sendMultipartViaService(destination, scAddress, parts, sentIntents, deliveryIntents, phoneId, simId);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
            // On any reflection failure the message goes through the platform SmsManager, which
            // takes no SIM argument.
            smsManager.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        }
    }

    @Override
    public String getSimIdColumn() {
        return "sim_id";
    }



    @Override
    public String getSmsSimIdColumn() {
        return "sim_id";
    }

    @Override
    public String getCursorSimIdColumn() {
        return "sim_id";
    }

    @Override
    public int getSim1Id() {
        return 0;
    }

    @Override
    public int getSim2Id() {
        return 1;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
        // Returns -1 when the hidden getSimIdentifier call fails, including before initDsds has
        // set its handle.
        int simid = -1;
        try {
            Object[] args = new Object[0];
            simid = (Integer) getSimIdentifierMethod.invoke(sms, args);
        } catch (Exception e) {
            Loger.e("GalaxySDuosApi", Loger.getStackTraceString(e));
        }
        return simid;
    }

    @Override
    public int getSimIdFromPdu(com.nordelor.google.android.mms.pdu.GenericPdu pdu, Intent intent) {
        // Resolution order: a null intent gives -1; a GSM WAP push or a 3gpp2-format intent is
        // attributed to SIM 2; then the simSlot and subscription extras are tried, then the base
        // class, and finally SIM 1 is the default. Example: an SMS intent with only subscription=0
        // returns 0.
        if (intent == null) {
            return -1;
        }

        String action = intent.getAction();
        if ("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(action)) {
            return getSim2Id();
        }

        String format = intent.getStringExtra("format");
        if ("3gpp2".equals(format)) {
            return getSim2Id();
        }

        int simid = -1;
        simid = intent.getIntExtra("simSlot", -1);
        if (simid != -1) {
            return simid;
        }
        simid = intent.getIntExtra("subscription", -1);
        if (simid != -1) {
            return simid;
        }

        // Reached only when neither extra is present; a -1 here becomes SIM 1, so this method
        // returns -1 only for a null intent.
        simid = super.getSimIdFromPdu(pdu, intent);

        if (simid == -1) {
            simid = getSim1Id();
        }
        return simid;
    }


    @Override
    public int getSimIdFromCursor(Cursor cursor, int simIdx) {
        // simIdx is either a column index or -1/-2, which look up the SMS or cursor SIM column by
        // name; both names are sim_id here. Example: simIdx 4 reads column 4 directly, while -1
        // with no sim_id column logs and returns -1.
        int idx = simIdx;
        if (simIdx == -1) {
            idx = cursor.getColumnIndex(getSmsSimIdColumn());
        } else if (simIdx == -2) {
            idx = cursor.getColumnIndex(getCursorSimIdColumn());
        }
        if (idx == -1) {
            Loger.e("GalaxySDuosApi", "getSimIDFromCursor idx == -1");
            return -1;
        }
        return cursor.getInt(idx);
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        // Local value that shadows the static field: SIM 2's MMS network type from the mapping
        // method when it exists, else the stored constant; it stays -1 if the mapping call throws.
        int mobile2Type;
        if (getTypeMobileFromSimSlotMethod != null) {
            mobile2Type = -1;
            try {
                mobile2Type = (Integer) getTypeMobileFromSimSlotMethod.invoke(null, ConnectivityManager.TYPE_MOBILE_MMS, getSim2Id());
            } catch (Throwable t) {
            }
        } else {
            mobile2Type = mobile2MmsType;

        }
        int simIdOfCurrentGrpsDataConn = -1;

        // A network whose type equals SIM 2's MMS type is SIM 2 without asking the service;
        // otherwise the service's current data slot is returned, or -1 if that call fails.
        if (networkInfo != null && mobile2Type >= 0 && networkInfo.getType() == mobile2Type) {
            Loger.d("GalaxySDuosApi", "getSimIdOfCurrentGrpsDataConn = " + getSim2Id());
            return getSim2Id();
        }
        try {

            Object service = getServiceMethod.invoke(null, "DSDS");
            simIdOfCurrentGrpsDataConn = (Integer) getDataSimSlotMethod.invoke(service);

        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
            return -1;
        }

        Loger.d("GalaxySDuosApi", "getSimIdOfCurrentGrpsDataConn = " + simIdOfCurrentGrpsDataConn);
        return simIdOfCurrentGrpsDataConn;
    }




    @Override
    public String getSubIdColumn() {
        return "sim_id2";
    }

    /**
     * Picks the network type and feature for the requested SIM, switches the data SIM and waits
     * for it, then asks the DSDS service to start the feature.
     */
    @Override
    public int startUsingNetworkFeature(ConnectivityManager conn, int networkType, String mmsFeature, int mmsSimID) {
        if (mmsSimID == -1) {
            // 根据情况 mmsSimID 为0表示卡1  1 表示卡2 所以这个判断值不应定位为0
        } else {
            // For a known SIM the requested type is remapped, through the mapping method when
            // present; otherwise SIM 2 gets mobile2Type or, lacking that, the second-SIM feature
            // name. SIM 1 keeps the values passed in on these fallback paths.
            if (getTypeMobileFromSimSlotMethod != null) {

                try {
                    networkType = (Integer) getTypeMobileFromSimSlotMethod.invoke(null, networkType, mmsSimID);
                    Loger.i("GalaxySDuosApi", "startUsingNetworkFeature networkType=" + networkType);
                } catch (Throwable t) {
                    Loger.e("GalaxySDuosApi", "", t);
                }
            } else {
                if (mobile2Type != -1) {
                    if (mmsSimID == getSim2Id()) {
                        networkType = mobile2Type;
                    }
                } else if (!TextUtils.isEmpty(mmsFeatureName) && mmsSimID == getSim2Id()) {
                    mmsFeature = mmsFeatureName;
                }
            }
        }

        // The data SIM is switched before the feature is requested. An mmsSimID of -1 or 0 goes to
        // SIM 1 and waits for slot 0; only 1 targets SIM 2.
        try {
            Object service = getServiceMethod.invoke(null, "DSDS");
            if (mmsSimID == getSim2Id()) {
                switchToSim2(service);
            } else {
                switchToSim1(service);
            }

            boolean switchSucc = false;
            int targetSimID = (mmsSimID == getSim2Id()) ? getSim2Id() : getSim1Id();
            // Polls every 2 seconds, for at most 30 seconds, until the service reports the SIM
            // switched to above as the data slot. getDataSimSlot gives -1 on failure, which ends
            // the wait, as does an interrupt.
            int tries = 0;
            while (!switchSucc && tries++ < 15) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                int simID = getDataSimSlot(service);
                if (simID == targetSimID) {
                    switchSucc = true;
                    break;
                }
                if (simID == -1) {
                    break;
                }
            }
        } catch (Throwable t) {
            // A failure to get the service skips the switch, but the feature request below still
            // runs; a switch that never completed is not reported to the caller.
            Loger.e("GalaxySDuosApi", "", t);
        }
        int result = -1;
        // The service's return value is passed back as is; any reflection failure uses
        // ConnectivityManager.startUsingNetworkFeature with the same remapped type and feature.
        try {
            Object service = getServiceMethod.invoke(null, "DSDS");
            result = (Integer) startFeatureMethod.invoke(service, networkType, mmsFeature);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
            // Try to use common api
            result = conn.startUsingNetworkFeature(networkType, mmsFeature);
        }
        if (Loger.isD()) {
            Loger.d("GalaxySDuosApi", "startUsingNetworkFeature simId=" + mmsSimID
                + " networkType=" + networkType +
                " feature=" + mmsFeature + " result=" + result);
        }

        return result;
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager conn, int networkType, String mmsFeature, int mmsSimID) {

        // Applies the same per-SIM remapping as startUsingNetworkFeature, so the stop request
        // names the type and feature that were started; no data-SIM switch or wait happens here.
        if (mmsSimID == -1) {
        } else {
            if (getTypeMobileFromSimSlotMethod != null) {

                try {
                    networkType = (Integer) getTypeMobileFromSimSlotMethod.invoke(null, networkType, mmsSimID);
                } catch (Throwable t) {
                    Loger.e("GalaxySDuosApi", "", t);
                }
            } else {
                if (mobile2Type != -1) {
                    if (mmsSimID == getSim2Id()) {
                        networkType = mobile2Type;
                    }
                } else if (!TextUtils.isEmpty(mmsFeatureName) && mmsSimID == getSim2Id()) {
                    mmsFeature = mmsFeatureName;
                }
            }

        }

        int result = -1;
        try {
            Object service = getServiceMethod.invoke(null, "DSDS");
            result = (Integer) stopFeatureMethod.invoke(service, networkType, mmsFeature);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
            // Try to use common api
            result = conn.stopUsingNetworkFeature(networkType, mmsFeature);
        }
        if (Loger.isD()) {
            Loger.d("GalaxySDuosApi", "stopUsingNetworkFeature simId=" + mmsSimID
                + " networkType=" + networkType +
                " feature=" + mmsFeature + " result=" + result);
        }

        return result;
    }

    @Override
    public boolean isSim1Active() {
        // isSim1Active and isSim2Active report true when the service query fails, because
        // hasIccCard defaults to true.
        return hasIccCard(getSim1Id());
    }

    @Override
    public boolean isSim2Active() {
        return hasIccCard(getSim2Id());
    }

    /**
     * SIM state listeners are neither stored nor notified.
     */
    @Override
    public void addCallback(DualSimUtil.SimStateListener simStateListener) {

    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener simStateListener) {

    }

    @Override
    public SmsMessage[] getMessagesFromIntent(Intent intent) {
        // getMessagesFromIntent is static, so Method.invoke ignores the class object passed as
        // receiver; null is returned on any failure.
        try {
            Object[] args = new Object[]{intent};
            return (SmsMessage[]) getMessagesFromIntentMethod.invoke(smsIntentsClass, args);
        } catch (Exception e) {
            Loger.e("GalaxySDuosApi", "", e);
        }
        return null;
    }

    /**
     * Synchronized so detection runs once and later calls return the cached flag. Non-Samsung
     * brands are rejected without any reflection. A Samsung device needs initDsds to succeed and
     * either a listed model or Kies dual-SIM support. Example: an unlisted model whose init
     * succeeds is supported only when DualSimUtil.getSmsSimIdColumn() returns true.
     */
    public static synchronized boolean isSamsungDualSim(Context context) {
        if (checked) {
            return supported;
        }
      if (!Build.BRAND.toLowerCase().contains("samsung")) {
            checked = true;
            supported = false;
            initSucceeded = false;
            return supported;
        }
        try {
            initDsds(context);

            supported = true;
            initSucceeded = true;
        } catch (Throwable t) {
            supported = false;
            initSucceeded = false;
        }
        // Listed models and Kies dual-SIM devices keep the result of initDsds; any other model is
        // marked unsupported here.
        if (Build.MODEL.contains("GT-S7562") || Build.MODEL.contains("GT-I8552")
            || Build.MODEL.contains("GT-I8262") || Build.MODEL.contains("GT-S6312")
            || Build.MODEL.contains("GT-S7272") || Build.MODEL.contains("GT-S7262")
            || Build.MODEL.contains("GT-S7572") || Build.MODEL.contains("SM-G3502")
            || KiesDeviceInfo.getInstance().isDualSimSupported()) {
            // noop
        } else {
            supported = false;
        }
        // Overrides the model check: with init done and this check true, the device counts as
        // supported whatever its model.
        if (DualSimUtil.getSmsSimIdColumn() && initSucceeded) {
            supported = true;
        }
        checked = true;
        return supported;
    }

    /**
     * Throws as soon as a required class or method, or the DSDS service itself, is missing, and
     * isSamsungDualSim turns that into an unsupported result. Handles assigned before the failure
     * stay set.
     */
    private static void initDsds(Context context) throws Exception {

        try {
            // Each plug-in class is looked up under two package names; the second is tried only
            // when the first is absent.
            serviceManagerClass = Class.forName("android.plugin.PlugInServiceManager");
        } catch (Exception e) {
            serviceManagerClass = Class.forName("com.android.plugin.PlugInServiceManager");
        }

        serviceArgTypes = new Class[]{String.class};
        getServiceMethod = serviceManagerClass.getMethod("getService", serviceArgTypes);
        // A registry that returns no DSDS service counts as unsupported even though the classes
        // exist.
        Object service = getServiceMethod.invoke(null, "DSDS");
        if (service == null) {
            throw new RuntimeException("plugInDsdsService not supported");
        }

        try {
            dsdsServiceClass = Class.forName("android.plugin.dsds.PlugInDsdsService");
        } catch (Exception e) {
            dsdsServiceClass = Class.forName("com.android.plugin.dsds.PlugInDsdsService");
        }

        divideMessageArgTypes = new Class[]{String.class, int.class, int.class};
        divideMessageMethod = dsdsServiceClass.getMethod("divideMessage", divideMessageArgTypes);

        multipartArgTypes = new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class,
            boolean.class, int.class, int.class, int.class, int.class};
        sendMultipartMethod = dsdsServiceClass.getMethod("sendMultipartTextMessage", multipartArgTypes);

        startFeatureArgTypes = new Class[]{int.class, String.class};
        startFeatureMethod = dsdsServiceClass.getMethod("startUsingNetworkFeature", startFeatureArgTypes);

        stopFeatureArgTypes = new Class[]{int.class, String.class};
        stopFeatureMethod = dsdsServiceClass.getMethod("stopUsingNetworkFeature", stopFeatureArgTypes);

        noArgTypes = new Class[0];
        switchToSim1Method = dsdsServiceClass.getMethod("switchToSim1DataNetwork", noArgTypes);
        noArgTypesSim2 = new Class[0];
        switchToSim2Method = dsdsServiceClass.getMethod("switchToSim2DataNetwork", noArgTypesSim2);
        noArgTypesDataSlot = new Class[0];
        getDataSimSlotMethod = dsdsServiceClass.getMethod("getDataSimSlot", noArgTypesDataSlot);

        hasIccCardArgTypes = new Class[]{int.class};
        hasIccCardMethod = dsdsServiceClass.getMethod("hasIccCard", hasIccCardArgTypes);

        requestRouteToHostMethod = dsdsServiceClass.getMethod("requestRouteToHost", new Class[]{int.class, int.class});

        smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
        intentArgTypes = new Class[]{Intent.class};
        getMessagesFromIntentMethod = smsIntentsClass.getMethod("getMessagesFromIntent", intentArgTypes);

        Field field;
        smsMessageClass = Class.forName("android.telephony.SmsMessage");
        noArgTypesSmsMessage = new Class[0];
        getSimIdentifierMethod = smsMessageClass.getMethod("getSimIdentifier", noArgTypesSmsMessage);

        // The remaining hidden members are optional: each failure is ignored and the matching
        // field keeps its -1 or null default.
        try {
            Method m = Class.forName("android.net.MultiSimConnectivityManager").getDeclaredMethod
                ("getTypeMobileFromSimSlot",
                    new Class[]{int.class, int.class});
            getTypeMobileFromSimSlotMethod = m;
        } catch (Throwable t) {
        }
        try {
            Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE2");
            mobile2Type = f.getInt(null);

        } catch (Throwable t) {
        }

        // Tries three constant names for SIM 2's MMS network type and stops at the first that
        // exists.
        try {
            Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE2_MMS");
            mobile2MmsType = f.getInt(null);
        } catch (Throwable t) {
            try {
                Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE_MMS2");
                mobile2MmsType = f.getInt(null);
            } catch (Throwable t1) {
                try {
                    Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE_MMS_SECONDARY");
                    mobile2MmsType = f.getInt(null);
                } catch (Throwable t2) {
                }
            }
        }

        try {
            // Tries two names for SIM 2's MMS feature string; setAccessible lets a non-public
            // constant be read.
            field = Class.forName("com.android.internal.telephony.Phone").getDeclaredField("FEATURE_ENABLE_MMS2");
            field.setAccessible(true);
            mmsFeatureName = (String) field.get(null);
        } catch (Throwable t) {
            try {
                field = Class.forName("com.android.internal.telephony.Phone").getDeclaredField("FEATURE_ENABLE_MMS_SECONDARY");
                field.setAccessible(true);
                mmsFeatureName = (String) field.get(null);
            } catch (Throwable t1) {

            }
        }


        // Checked last: without the SIM id column the device is rejected even though every handle
        // above resolved.
        if (!isTextColumnAvailable(context, "SIM_ID", "sim_id")) {
            throw new RuntimeException("has not sim id field");
        }
    }

    /**
     * Failures are only logged; callers detect a switch that did not happen by polling
     * getDataSimSlot.
     */
    public static void switchToSim1(Object service) {
        try {
            switchToSim1Method.invoke(service);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }
    }

    public static void switchToSim2(Object service) {
        try {
            switchToSim2Method.invoke(service);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }
    }

    public static int getDataSimSlot(Object service) {
        // Returns -1 both when the service reports it and when the reflective call throws.
        int dataSimSlot = -1;
        try {
            dataSimSlot = (Integer) getDataSimSlotMethod.invoke(service);
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }
        Loger.d("GalaxySDuosApi", "getDataSimSlot=" + dataSimSlot);
        return dataSimSlot;
    }

    public static boolean hasIccCard(int simID) {
        // Defaults to true, so an unreachable service or a missing handle reads as a card present.
        boolean hasCard = true;
        try {

            Object service = getServiceMethod.invoke(null, "DSDS");
            hasCard = (Boolean) hasIccCardMethod.invoke(service, simID);
        } catch (Throwable t) {
            Loger.i("GalaxySDuosApi", "", t);
        }
        return hasCard;
    }

    /**
     * Unlike the helpers above, this lets exceptions escape, so sendMultipartText can fall back to
     * SmsManager. After the three lists it passes fixed false, 255 and 0, then phoneId and simId,
     * matching the ten-parameter signature resolved in initDsds.
     */
    public static void sendMultipartViaService(String destination, String scAddress, ArrayList parts,
                                               ArrayList sentIntents, ArrayList deliveryIntents, int phoneId, int simId) throws Exception {

        Object service = getServiceMethod.invoke(null, "DSDS");
        sendMultipartMethod.invoke(service, destination, scAddress, parts, sentIntents, deliveryIntents, Boolean.valueOf(false),
            Integer.valueOf(255), Integer.valueOf(0), Integer.valueOf(phoneId), Integer.valueOf(simId));
    }

    /**
     * True only after initDsds completed inside isSamsungDualSim; false before detection has run.
     */
    public static boolean isInitSucceeded() {
        return initSucceeded;
    }

    @Override
    public String getPhoneNumber(int simId) {

        // The method is looked up on each call rather than cached; a missing method, an absent
        // service or a failed call all yield null.
        try {
            Method m = dsdsServiceClass.getMethod("getLine1Number", int.class);

            Object service = getServiceMethod.invoke(null, "DSDS");
            Object result = m.invoke(service, simId);
            return (String) result;
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }
        return null;
    }

    @Override
    public String getNetworkOperator(int simId) {
        // Same per-call lookup and null on failure as getPhoneNumber.
        try {
            Method m = dsdsServiceClass.getMethod("getNetworkOperator", int.class);

            Object service = getServiceMethod.invoke(null, "DSDS");
            Object result = m.invoke(service, simId);
            return (String) result;
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }

        return null;
    }

    @Override
    public String getNetworkOperatorName(int simId) {
        // Same per-call lookup and null on failure as getPhoneNumber.
        try {
            Method m = dsdsServiceClass.getMethod("getNetworkOperatorName", int.class);

            Object service = getServiceMethod.invoke(null, "DSDS");
            Object result = m.invoke(service, simId);
            return (String) result;
        } catch (Throwable t) {
            Loger.e("GalaxySDuosApi", "", t);
        }
        return null;
    }

    @Override
    public boolean isMobileNetwork(NetworkInfo networkInfo) {
        // Three checks in order: SIM 2's MMS type from the mapping method, the stored SIM 2 MMS
        // constant, then the base class; a failed mapping call just moves on to the next check.
        if (getTypeMobileFromSimSlotMethod != null) {
            int mobile2Type;
            try {
                mobile2Type = (Integer) getTypeMobileFromSimSlotMethod.invoke(null, ConnectivityManager.TYPE_MOBILE_MMS, getSim2Id());
                if (networkInfo.getType() == mobile2Type) {
                    return true;
                }
            } catch (Throwable t) {
            }
        }

        if (mobile2MmsType >= 0 && networkInfo != null && networkInfo.getType() == mobile2MmsType) {
            return true;
        }
        return super.isMobileNetwork(networkInfo);
    }

    @Override
    public boolean requestRouteToHost(ConnectivityManager conn, int host, int simId) {
        // The type starts at a fixed value, replaced by TYPE_MOBILE below SDK level 5, and a simId
        // of -1 keeps it. Otherwise the mapping method gives the MMS type for that SIM, or SIM 2
        // uses mobile2MmsType when it was found.
        int type = 2;
        if (Build.VERSION.SDK_INT < 5) {
            type = ConnectivityManager.TYPE_MOBILE;
        }

        if (simId == -1) {
        } else {
            if (getTypeMobileFromSimSlotMethod != null) {

                try {
                    type = (Integer) getTypeMobileFromSimSlotMethod.invoke(null, ConnectivityManager.TYPE_MOBILE_MMS, simId);
                } catch (Throwable t) {
                    Loger.e("GalaxySDuosApi", "", t);
                }
            } else if (mobile2MmsType >= 0 && simId == getSim2Id()) {
                type = mobile2MmsType;
            }
        }

        // requestRouteToHostMethod is set by a successful initDsds; if invoking it throws, the
        // platform ConnectivityManager call is made with the same type and host.
        if (requestRouteToHostMethod != null) {
            boolean result;
            try {
                Object service = getServiceMethod.invoke(null, "DSDS");
                result = (Boolean) requestRouteToHostMethod.invoke(service, type, host);
            } catch (Throwable t) {
                Loger.e("GalaxySDuosApi", "", t);
                return conn.requestRouteToHost(type, host);
            }
            return result;

        }

        return conn.requestRouteToHost(type, host);
    }
}
