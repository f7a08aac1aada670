/*
 * Routes SMS, MMS and mobile-data calls to a chosen SIM slot on one family of dual-SIM handsets by
 * reaching hidden telephony and connectivity classes through reflection. The static
 * isKnownDualSimDevice gate runs setUp at most once per process, and setUp fills the static Class,
 * Method and network-type fields that the instance methods read later. Slot 0 is the first SIM,
 * slot 1 the second, and -1 means no slot was named. Network requests map the slot to a per-slot
 * network type or feature name, switch the preferred data SIM, and then call ConnectivityManager.
 */
package com.nordelor.coolsms.dualsim;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordelor.coolsms.sim.KiesDeviceInfo;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.transaction.SmsDivider;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GalaxyGrandDuosSmsApi extends DualSimApi {

    /**
     * The reflective handles below are static, so all instances share them; each stays null until
     * setUp reaches it, and a setUp that throws part way leaves the later ones null.
     */
    private static Class smsMessageClass = null;
    private static Method getSimIdentifierMethod = null;
    private static Class multiSimManagerClass = null;
    private static Method getSimSlotCountMethod = null;
    private static Class multiSimSmsManagerClass = null;
    private static Method getDefaultSmsManagerMethod = null;
    private static Method divideMessageMethod = null;
    private static Method sendMultipartMethod = null;
    private static Class[] divideParamTypes;
    private static Class[] multipartParamTypes;
    private static Class[] noParamTypes;
    private static Class[] intParamTypes;
    private static Class internalMultiSimSmsClass;
    private static Method isSimExistMethod;

    private static Method getMessagesFromIntentMethod;

    private static Class telephonyIntentsClass;
    private static Class[] intentParamTypes;

    private static Class multiSimConnectivityClass;
    private static Class[] emptyParamTypes2;
    private static Method switchToSim1Method, switchToSim2Method;
    private static Class[] switchParamTypes;

    private static Method switchDataForMmsMethod;

    private static Method typeMobileFromSimSlotMethod;
    /**
     * Stays -1 when ConnectivityManager has no TYPE_MOBILE2 field; start and stop use that -1 as
     * the sign to skip this mapping.
     */
    private static int mobile2Type = -1;
    /**
     * Holds the first of three alternative field names that exists, or -1 if none does; the code
     * checks for a negative value before using it.
     */
    private static int mobileMmsType = -1;
    /**
     * Null when neither feature constant exists; in that case start and stop never swap the
     * feature name for slot 1.
     */
    private static String mmsFeatureName = null;
    private static Class[] isSimExistParamTypes;

    /**
     * dualSimSupported is the cached answer, dualSimReady records whether setUp finished without
     * throwing, and checked marks that the answer is final.
     */
    private static boolean dualSimSupported;
    private static boolean dualSimReady;
    private static boolean checked;
    /**
     * Stays -1 unless MultiSimManager reports a count, and isKnownDualSimDevice only trusts a
     * count of 2 or more.
     */
    private static int simSlotCount = -1;

    /**
     * Anything thrown outside the inner try blocks propagates, and isKnownDualSimDevice treats
     * that as a device without usable dual-SIM support.
     */
    private static void setUp(Context context) throws Exception {
        smsMessageClass = Class.forName("android.telephony.SmsMessage");
        noParamTypes = new Class[0];
        getSimIdentifierMethod = smsMessageClass.getMethod("getSimIdentifier", noParamTypes);
        // The slot count is optional, so a failure here is swallowed and simSlotCount keeps its
        // -1.
        try {
            multiSimManagerClass = Class.forName("com.android.internal.telephony.MultiSimManager");
            getSimSlotCountMethod = multiSimManagerClass.getMethod("getSimSlotCount");
            simSlotCount = (Integer) getSimSlotCountMethod.invoke(null);
        } catch (Exception e) {
        }
        // Required: if the per-slot SMS manager factory is missing, setUp throws here and leaves
        // the handles after this point null.
        multiSimSmsManagerClass = Class.forName("android.telephony.MultiSimSmsManager");
        intParamTypes = new Class[] {
            int.class
        };
        getDefaultSmsManagerMethod = multiSimSmsManagerClass.getMethod("getDefault", intParamTypes);
        divideParamTypes = new Class[] {
                String.class,
                int.class
        };
        // Both extended SmsManager signatures must exist, or setUp throws and the device is
        // rejected.
        divideMessageMethod = SmsManager.class.getMethod("divideMessage", divideParamTypes);
        multipartParamTypes = new Class[] {
                String.class,
                String.class,
                ArrayList.class,
                ArrayList.class,
                ArrayList.class,
                boolean.class,
                int.class,
                int.class,
                int.class
        };
        sendMultipartMethod = SmsManager.class.getMethod("sendMultipartTextMessage", multipartParamTypes);

        // Optional: when isSimExist cannot be found, isSimExist() falls back to hasIccCard().
        try {
            internalMultiSimSmsClass = Class.forName("com.android.internal.telephony.MultiSimSmsManager");
            isSimExistParamTypes = new Class[] {
                    int.class
            };
            isSimExistMethod = internalMultiSimSmsClass.getMethod("isSimExist", isSimExistParamTypes);
            isSimExistMethod.setAccessible(true);
        } catch (Throwable e) {
        }

        telephonyIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
        intentParamTypes = new Class[] {
                Intent.class
        };
        getMessagesFromIntentMethod = telephonyIntentsClass.getMethod("getMessagesFromIntent", intentParamTypes);
        // The connectivity class and both switch methods are required, so a device without them
        // fails setUp.
        multiSimConnectivityClass = Class.forName("android.net.MultiSimConnectivityManager");
        emptyParamTypes2 = new Class[0];
        switchToSim1Method = multiSimConnectivityClass.getMethod("switchToSim1DataNetwork", emptyParamTypes2);
        switchParamTypes = new Class[] {};
        switchToSim2Method = multiSimConnectivityClass.getMethod("switchToSim2DataNetwork", switchParamTypes);
        // Optional: when this is absent, startUsingNetworkFeature switches the data SIM through
        // the two switch methods instead.
        try {
            switchDataForMmsMethod = multiSimConnectivityClass.getMethod("switchDataNetworkForMMS", int.class);
        } catch (Throwable e) {

        }
        // Optional, but when found it takes priority over every other slot mapping in
        // startUsingNetworkFeature, stopUsingNetworkFeature, requestRouteToHost and the network
        // checks.
        try {
            typeMobileFromSimSlotMethod = multiSimConnectivityClass.getDeclaredMethod("getTypeMobileFromSimSlot",
                    int.class, int.class);
        } catch (Throwable e) {
        }
        try {
            Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE2");
            mobile2Type = f.getInt(null);
        } catch (Throwable e) {
        }

        // The three field names are tried in order and the first one found wins; if all three are
        // missing, mobileMmsType keeps its -1.
        try {
            Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE2_MMS");
            mobileMmsType = f.getInt(null);
        } catch (Throwable e) {
            try {
                Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE_MMS2");
                mobileMmsType = f.getInt(null);
            } catch (Throwable e1) {
                try {
                    Field f = ConnectivityManager.class.getDeclaredField("TYPE_MOBILE_MMS_SECONDARY");
                    mobileMmsType = f.getInt(null);
                } catch (Throwable e2) {
                }
            }
        }

        // Two feature constant names are tried in order; setAccessible is needed because the
        // fields are read from an internal class.
        try {
            Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Field fEnableMms2 = phoneClass.getDeclaredField("FEATURE_ENABLE_MMS2");
            fEnableMms2.setAccessible(true);
            mmsFeatureName = (String) fEnableMms2.get(null);
        } catch (Throwable ignored) {
            try {
                Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
                Field fEnableMms2 = phoneClass.getDeclaredField("FEATURE_ENABLE_MMS_SECONDARY");
                fEnableMms2.setAccessible(true);
                mmsFeatureName = (String) fEnableMms2.get(null);
            } catch (Throwable ignored2) {
            }
        }

        // This last check needs the SMS provider to expose a slot column; without it setUp throws
        // even though all the reflection succeeded.
        if (!DualSimApi.isSmsColumnQueryable(context, "SIM_SLOT", "sim_slot")) {
            throw new RuntimeException("has not sim id field");
        }

        if (Loger.isD()) {
            Loger.d("GalaxyGrandDuosApi", "getTypeMobileFromSimSlot=" + (typeMobileFromSimSlotMethod != null)
                    + " TYPE_MOBILE_MMS2=" + mobileMmsType + " FEATURE_ENABLE_MMS2=" + mmsFeatureName);
        }

    }

    /**
     * Empty because all reflective state is static and comes from isKnownDualSimDevice, not from
     * the constructor.
     */
    public GalaxyGrandDuosSmsApi() throws Exception {
    }

    /**
     * No per-instance state exists, so there is nothing to set up per Context.
     */
    @Override
    public void initialize(Context context) {

    }

    @Override
    public String getSimExtraKey() {
        return "sim_slot";
    }

    /**
     * -1 defers to the base class; any other value goes to the per-slot factory, which returns
     * SmsManager.getDefault() if the reflective call fails.
     */
    @Override
    public SmsManager getSmsManager(Context context, int simId) {
        if (simId != -1) {
            return getSmsManagerForSim(simId);
        }
        return super.getSmsManager(context, simId);
    }

    @Override
    public void putSimIdExtra(Intent intent, int simId) {
        // getSimIdFromPdu looks for this same "simSlot" extra first, so intents marked here
        // resolve back to the same slot.
        intent.putExtra("simSlot", simId);
    }

    /**
     * All four column accessors return the same name, so cursors and provider queries are read the
     * same way whichever accessor a caller uses.
     */
    @Override
    public String getSubIdColumn() {
        return "sim_slot";
    }

    @Override
    public String getSimIdColumn() {
        return "sim_slot";
    }

    @Override
    public String getCursorSimIdColumn() {
        return "sim_slot";
    }

    @Override
    public String getSmsSimIdColumn() {
        return "sim_slot";
    }

    /**
     * Slots are numbered 0 and 1; every comparison in this class against getSim2Id() means "is
     * this the second SIM".
     */
    @Override
    public int getSim1Id() {
        return 0;
    }

    @Override
    public int getSim2Id() {
        return 1;
    }

    /**
     * Returns -1 when the reflective call throws, for example when setUp never found
     * getSimIdentifier or sms is null.
     */
    @Override
    public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
        int simId = -1;
        try {
            simId = (Integer) getSimIdentifierMethod.invoke((Object) sms, new Object[0]);
        } catch (Exception e) {
            Loger.e("GalaxyGrandDuosApi", Loger.getStackTraceString(e));
        }
        return simId;
    }

    /**
     * The checks run in a fixed order: the GSM WAP push action or a 3gpp2 format forces slot 1,
     * then the simSlot extra, the subscription extra and the base class are tried. Example: no
     * simSlot extra and subscription=1 gives 1, while neither extra plus -1 from the base class
     * gives slot 0. Only a null intent yields -1.
     */
    @Override
    public int getSimIdFromPdu(com.nordelor.google.android.mms.pdu.GenericPdu mms, Intent intent) {
        int simId = -1;
        if (intent == null) {
            simId = -1;
        } else if ("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(intent.getAction())) {
            simId = getSim2Id();
        } else if ("3gpp2".equals(intent.getStringExtra("format"))) {
            simId = getSim2Id();
        } else {
            simId = intent.getIntExtra("simSlot", -1);
            if (simId == -1) {
                simId = intent.getIntExtra("subscription", -1);
                if (simId == -1) {
                    simId = super.getSimIdFromPdu(mms, intent);
                    if (simId == -1) {
                        simId = getSim1Id();
                    }
                }
            }
        }
        return simId;
    }

    /**
     * idx -1 and -2 are sentinels that ask for a lookup by column name; any other idx is used as
     * given. If the column is missing, the method logs and returns -1.
     */
    @Override
    public int getSimIdFromCursor(Cursor cursor, int idx) {
        int simId = -1;
        if (idx == -1) {
            idx = cursor.getColumnIndex(getSimIdColumn());
        } else if (idx == -2) {
            idx = cursor.getColumnIndex(getCursorSimIdColumn());
        }

        if (idx != -1) {
            simId = cursor.getInt(idx);
        } else {
            Loger.e("GalaxyGrandDuosApi", "getSimIDFromCursor idx == -1");
        }
        return simId;
    }

    /**
     * Slot 1 is reported only when the current network's type equals the MMS type mapped for slot
     * 1. Otherwise the system property decides and defaults to slot 0. If the reflective mapping
     * throws, or mobileMmsType is -1, the type stays negative and the property path is always
     * taken.
     */
    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo currentNetwork) {
        int currentNetworkType = mobileMmsType;
        if (typeMobileFromSimSlotMethod != null) {
            currentNetworkType = -1;
            try {
                currentNetworkType = (Integer) typeMobileFromSimSlotMethod.invoke(null,
                        ConnectivityManager.TYPE_MOBILE_MMS, getSim2Id());
            } catch (Throwable e) {
            }
        }
        int currentSubId;
        if (currentNetwork == null || currentNetworkType < 0 || currentNetwork.getType() != currentNetworkType) {
            currentSubId = SystemProperties.getInt("persist.sys.dataprefer.simid", getSim1Id());
            Loger.d("GalaxyGrandDuosApi","getSimIdOfCurrentGrpsDataConn = " + currentSubId);
        } else {
            currentSubId = getSim2Id();
            Loger.d("GalaxyGrandDuosApi","getSimIdOfCurrentGrpsDataConn = " + currentSubId);
        }
        return currentSubId;
    }

    /**
     * True when the network type matches slot 1's MMS type, found through reflection or from
     * mobileMmsType; any other type goes to the base class.
     */
    @Override
    public boolean isMobileNetwork(NetworkInfo currentNetwork) {
        if (typeMobileFromSimSlotMethod != null) {
            try {
                int mobile2Type = (Integer) typeMobileFromSimSlotMethod.invoke(null,
                        ConnectivityManager.TYPE_MOBILE_MMS, getSim2Id());
                if (currentNetwork.getType() == mobile2Type) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        if (mobileMmsType >= 0 && currentNetwork != null && currentNetwork.getType() == mobileMmsType) {
            return true;
        }
        return super.isMobileNetwork(currentNetwork);
    }

    /**
     * The slot and context are ignored here; the division depends only on SmsDivider and the
     * manager passed in.
     */
    @Override
    public ArrayList divideMessage(Context context, SmsManager smsManager, String text, int simId) {
        return SmsDivider.divideMessage(smsManager, text);
    }

    /**
     * simId is not used here; the slot is chosen by whichever smsManager the caller passes, such
     * as one from getSmsManager.
     */
    @Override
    public void sendMultipartText(Context context, SmsManager smsManager, String recipient, String serviceCenter,
                              ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        smsManager.sendMultipartTextMessage(recipient, serviceCenter, parts, sentIntents, deliveryIntents);
    }

    /**
     * The mappings have a set priority. The reflective mapping applies to either slot. After it,
     * TYPE_MOBILE2 and then the feature name apply only to slot 1. Only when none is available is
     * the data SIM switched directly. Example: no reflection and mobile2Type found gives simId 1
     * that type, while simId 0 keeps the caller's type.
     */
    @Override
    public int startUsingNetworkFeature(ConnectivityManager connectivityManager, int networkTransportType, String feature, int simId) {
        // With -1 the caller's type and feature are passed through unchanged.
        if (simId != -1) {
            if (typeMobileFromSimSlotMethod != null) {
                try {
                    networkTransportType = (Integer) typeMobileFromSimSlotMethod.invoke(null, networkTransportType, simId);
                    Loger.i("GalaxyGrandDuosApi","startUsingNetworkFeature networkType=" + networkTransportType);
                } catch (Throwable ignored) {
                    Loger.e("GalaxyGrandDuosApi", "", ignored);
                }
            } else if (mobile2Type != -1) {
                if (simId == getSim2Id()) {
                    networkTransportType = mobile2Type;
                }
            } else if (!TextUtils.isEmpty(mmsFeatureName)) {
                if (simId == getSim2Id()) {
                    feature = mmsFeatureName;
                }
            } else {
                if (simId == getSim2Id()) {
                    switchToSim2Data(connectivityManager);
                } else {
                    switchToSim1Data(connectivityManager);
                }
            }
        }

        // The data SIM is always switched here, even when simId is -1, after the type or feature
        // was chosen above. If switchDataForMmsMethod throws, the wait below is skipped. Otherwise
        // the thread waits in 2-second steps until persist.sys.dataprefer.simid equals simId, for
        // at most 15 steps (30 seconds), and then requests the network either way.
        try {
            if (switchDataForMmsMethod != null) {
                switchDataForMmsMethod.invoke(null, simId);
            } else {
                if (simId == getSim2Id()) {
                    switchToSim2Data(connectivityManager);
                } else {
                    switchToSim1Data(connectivityManager);
                }
            }
            // wait until the preferred data SIM has switched
            int tries = 0;
            // The sleep runs before the first check, so even a slot that already matches costs one
            // 2-second pause; an interrupted sleep is ignored and the loop goes on.
            do {
                try {
                    Thread.sleep(2000);
                } catch (Throwable e) {
                }
            }
            while (SystemProperties.getInt("persist.sys.dataprefer.simid", -1) != simId && ++tries < 15);
        } catch (Throwable e) {
        }

        // The result from ConnectivityManager is returned unchanged, and the same network type and
        // feature must later go to stopUsingNetworkFeature.
        int result = connectivityManager.startUsingNetworkFeature(networkTransportType, feature);
        if (Loger.isD()) {
            Loger.d("GalaxyGrandDuosApi", "startUsingNetworkFeature simId=" +
                    simId + " networkType=" + networkTransportType + " feature="
                    + feature + " result=" + result);
        }
        return result;
    }

    /**
     * Uses the same mapping order as startUsingNetworkFeature, without the data switch and the
     * wait, so a stop with the same arguments resolves to the same type and feature; keep both
     * methods in step when changing either one.
     */
    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connectivityManager,
                                       int networkTransportType, String feature, int simId) {
        if (simId != -1) {
            if (typeMobileFromSimSlotMethod != null) {
                try {
                    networkTransportType = (Integer) typeMobileFromSimSlotMethod.invoke(
                            null, networkTransportType, simId);
                } catch (Throwable ignored) {
                    Loger.e("GalaxyGrandDuosApi", "", ignored);
                }

            } else if (mobile2Type != -1) {
                if (simId == getSim2Id()) {
                    networkTransportType = mobile2Type;
                }
            } else if (!TextUtils.isEmpty(mmsFeatureName)) {
                if (simId == getSim2Id()) {
                    feature = mmsFeatureName;
                }
            }
        }

        int result = connectivityManager.stopUsingNetworkFeature(networkTransportType, feature);
        if (Loger.isD()) {
            Loger.d("GalaxyGrandDuosApi", "stopUsingNetworkFeature simId=" +
                    simId + " networkType=" + networkTransportType + " feature="
                    + feature + " result=" + result);
        }
        return result;
    }

    @Override
    public boolean requestRouteToHost(ConnectivityManager connectivityManager, int hostAddress, int simId) {
        // The starting type is picked from the SDK level and stays in use whenever no slot mapping
        // applies or the reflective mapping throws.
        int mmsType = Build.VERSION.SDK_INT >= 5 ? 2 : 0;
        if (simId != -1) {
            // Unlike getSimIdForNetwork, this maps the slot actually requested, so slot 0 can also
            // get a per-slot type; the mobileMmsType fallback applies only to slot 1.
            if (typeMobileFromSimSlotMethod != null) {
                try {
                    mmsType = (Integer) typeMobileFromSimSlotMethod.invoke(null, ConnectivityManager.TYPE_MOBILE_MMS, simId);
                } catch (Throwable ignored) {
                    Loger.e("GalaxyGrandDuosApi", "", ignored);
                }

            } else if (mobileMmsType >= 0) {
                if (simId == getSim2Id()) {
                    mmsType = mobileMmsType;
                }
            }
        }
        return connectivityManager.requestRouteToHost(mmsType, hostAddress);
    }

    /**
     * Both activity checks go through isSimExist, which answers true whenever it cannot tell.
     */
    @Override
    public boolean isSim1Active() {
        return isSimExist(getSim1Id());
    }

    @Override
    public boolean isSim2Active() {
        return isSimExist(getSim2Id());
    }

    /**
     * SIM state listeners are neither stored nor notified by this class.
     */
    @Override
    public void addCallback(DualSimUtil.SimStateListener simStateListener) {

    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener simStateListener) {

    }

    /**
     * The receiver passed to invoke is ignored for a static method; returns null if the call
     * throws.
     */
    @Override
    public SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage[] result = null;
        try {
            result = (SmsMessage[]) getMessagesFromIntentMethod.invoke(telephonyIntentsClass, new Object[] {
                    intent
            });
        } catch (Exception ignored) {
            Loger.e("GalaxyGrandDuosApi", "", ignored);
        }
        return result;
    }

    /**
     * Synchronized and cached through checked, so only the first call does the work and its answer
     * holds for the life of the process. Example: an unlisted model whose setUp succeeds with a
     * slot count of 2 returns true, while a listed model whose setUp throws returns false, because
     * dualSimReady stays false and the slot count cannot restore it.
     */
    public synchronized static boolean isKnownDualSimDevice(Context context) {
        if (checked) {
            return dualSimSupported;
        }

        // Any other brand is rejected before setUp runs, so all reflective handles stay null and
        // dualSimReady stays false.
        if (!Build.BRAND.toLowerCase().contains("samsung")) {
            dualSimSupported = false;
            checked = true;
            return dualSimSupported;
        }

        try {
            setUp(context);
            dualSimSupported = true;
            dualSimReady = true;
        } catch (Throwable e) {
            dualSimSupported = false;
            dualSimReady = false;
        }

        // models not in the list are only treated as dual SIM if the slot count says so
        if (!(Build.MODEL.contains("GT-I9082") || Build.MODEL.contains("GT-I9152")
                || Build.MODEL.contains("GT-S5282") || Build.MODEL.contains("GT-S5312")
                || Build.MODEL.contains("GT-S6812") || Build.MODEL.contains("GT-S6012")
                || Build.MODEL.contains("GT-S7582") || Build.MODEL.contains("GT-S7262")
                || Build.MODEL.contains("GT-I9192") || Build.MODEL.contains("GT-S6792") ||
                Build.MODEL.contains("GT-S7392") || Build.MODEL.contains("SM-G7102") ||
                Build.MODEL.contains("SM-N7502") || Build.MODEL.contains("SM-G9009D") ||
                Build.MODEL.contains("SM-G355H") || Build.MODEL.contains("SM-G313H") ||
                Build.MODEL.equals("GT-I9300I") || Build.MODEL.equals("SM-G900FD") ||
                Build.MODEL.equals("SM-G530H") || Build.MODEL.equals("SM-G800H") ||
                Build.MODEL.equals("SM-G350E") ||Build.MODEL.equals("SM-G360H")||Build.MODEL.equals
                        ("SM-G360HU") || isSpecialDualSimModel() || KiesDeviceInfo.getInstance().isDualSimSupported())) {
            dualSimSupported = false;
        }

        // simSlotCount is only set when the MultiSimManager lookup in setUp succeeded, so this
        // override needs both that lookup and a full setUp.
        if (simSlotCount >= 2 && dualSimReady) {
            dualSimSupported = true;
        }
        checked = true;
        return dualSimSupported;
    }

    /**
     * These models count as dual SIM only on API level 19 or higher; on older levels they fall
     * through to the other checks.
     */
    private static boolean isSpecialDualSimModel() {
        if ((Build.MODEL.contains("GT-N7102") || Build.MODEL.contains("SCH-I829") ||
                Build.MODEL.contains("SCH-I959") || Build.MODEL.contains("GT-I9502") ||
                Build.MODEL.contains("SCH-N719") || Build.MODEL.contains("SM-N9002")) &&
                Build.VERSION.SDK_INT >= 19) {
            return true;
        }
        return false;
    }

    /**
     * Calls the static per-slot factory; any failure, including a handle that setUp never set, is
     * logged and answered with SmsManager.getDefault().
     */
    public static SmsManager getSmsManagerForSim(int simId) {
        try {
            return (SmsManager) getDefaultSmsManagerMethod.invoke(null, simId);
        } catch (Throwable ignored) {
            Loger.i("GalaxyGrandDuosApi", "", ignored);
        }
        return SmsManager.getDefault();
    }

    /**
     * The switch method is invoked on the given ConnectivityManager. Failures are only logged, so
     * callers cannot tell whether the data SIM actually changed.
     */
    public static void switchToSim1Data(ConnectivityManager connectivityManager) {
        try {
            switchToSim1Method.invoke(connectivityManager);
        } catch (Throwable ignored) {
            Loger.e("GalaxyGrandDuosApi", "", ignored);
        }
    }

    public static void switchToSim2Data(ConnectivityManager connectivityManager) {
        try {
            switchToSim2Method.invoke(connectivityManager);
        } catch (Throwable ignored) {
            Loger.e("GalaxyGrandDuosApi", "", ignored);
        }
    }

    /**
     * Prefers the internal isSimExist and otherwise uses hasIccCard; a throw is answered with
     * true, so an unknown state counts as a present SIM.
     */
    public static boolean isSimExist(int sim) {
        try {
            if (isSimExistMethod != null) {
                return (Boolean) isSimExistMethod.invoke(null, sim);
            } else {
                return hasIccCard(sim);
            }
        } catch (Throwable ignored) {
            Loger.i("GalaxyGrandDuosApi", "", ignored);
        }
        return true;
    }

    /**
     * True only after setUp has run to the end without throwing.
     */
    public static boolean isDualSimInited() {
        return dualSimReady;
    }

    /**
     * The method is looked up again on every call and not cached in the static fields.
     */
    @Override
    public String getPhoneNumber(int simId) {
        String result = null;
        Method getLine1NumberMethod = null;
        try {
            getLine1NumberMethod = Class.forName("android.telephony.MultiSimTelephonyManager").getMethod("getLine1Number");
        } catch (Throwable e) {
        }

        // The first path asks the per-slot manager object; the second passes the slot to a hidden
        // method on the default TelephonyManager. Either failure gives null.
        try {
            if (getLine1NumberMethod != null) {
                result = (String) getLine1NumberMethod.invoke(getMultiSimTelephonyManager(simId));
            } else {
                Method getLine1NumberDsMethod
                        = TelephonyManager.class.getMethod("getLine1NumberDs", int.class);
                result = (String) getLine1NumberDsMethod.invoke(getTelephonyManager(),
                        simId);
            }
        } catch (Throwable e) {
            Loger.e("GalaxyGrandDuosApi", "", e);
        }

        return result;
    }

    /**
     * Uses a hidden static getDefault and lets any reflection exception reach the caller, which in
     * getPhoneNumber is caught there.
     */
    public TelephonyManager getTelephonyManager() throws Exception {
        Method getDefaultMethod = TelephonyManager.class.getMethod("getDefault");
        return (TelephonyManager) getDefaultMethod.invoke(null);
    }

    /**
     * Starts as true, so any reflection failure reports the card as present.
     */
    public static boolean hasIccCard(int simId) {
        boolean hasIcc = true;
        try {
            Method hasIccCardMethod = Class.forName("android.telephony.MultiSimTelephonyManager").getMethod("hasIccCard");
            hasIcc = (Boolean) hasIccCardMethod.invoke(getMultiSimTelephonyManager(simId));

        } catch (Throwable ignored) {
            Loger.e("GalaxyGrandDuosApi", "", ignored);
        }
        return hasIcc;
    }

    /**
     * Each call returns the per-slot manager object for simId and throws any reflection failure to
     * the caller; the callers in this class all catch it.
     */
    public static Object getMultiSimTelephonyManager(int simId) throws Exception {
        Class clazz = Class.forName("android.telephony.MultiSimTelephonyManager");
        Method getDefaultMethod = clazz.getMethod("getDefault", int.class);
        return getDefaultMethod.invoke(null, simId);
    }

    /**
     * Returns null if the class, the method or the per-slot manager cannot be reached.
     */
    @Override
    public String getNetworkOperator(int simId) {
        String result = null;
        try {
            Method getNetworkOperatorMethod = Class.forName(
                    "android.telephony.MultiSimTelephonyManager").getMethod(
                    "getNetworkOperator");
            result = (String) getNetworkOperatorMethod.invoke(getMultiSimTelephonyManager(simId));
        } catch (Throwable e) {
            Loger.e("GalaxyGrandDuosApi", "", e);
        }
        return result;
    }

    /**
     * Returns null on the same failure as getNetworkOperator.
     */
    @Override
    public String getNetworkOperatorName(int simId) {
        String result = null;
        try {
            Method getNetworkOperatorNameMethod = Class.forName(
                    "android.telephony.MultiSimTelephonyManager").getMethod(
                    "getNetworkOperatorName");
            result = (String) getNetworkOperatorNameMethod.invoke(getMultiSimTelephonyManager(simId));
        } catch (Throwable e) {
            Loger.e("GalaxyGrandDuosApi", "", e);
        }
        return result;
    }
}
