/*
 * Adapts the DualSimApi contract to HTC devices whose dual-SIM extensions sit on the framework's
 * own TelephonyManager, HtcIfSmsManager, ConnectivityManager and NetworkInfo, all reached through
 * reflection. initHtc must run first: it calls initReflection once, which replaces the default
 * phone types and network-type numbers with the constants the device reports and caches methods
 * and the default telephony object in static fields shared by every instance. Slots 0 and 1 are
 * mapped to those phone types by toPhoneType and toSimSlot before each vendor call, and network
 * types are mapped back to slots for MMS connectivity and routing.
 */
package com.nordelor.coolsms.htc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HtcSmsApi extends DualSimApi {
    private static final String TAG = "HtcApi";
    /**
     * Phone types for slot 0 and slot 1; these literal values hold only until initReflection reads
     * getDefMainPhoneType and getDefSubPhoneType.
     */
    private static int mainPhoneType = 1; 
    private static int subPhoneType = 5;
    /**
     * Slot ids the app uses for SIM 1 and SIM 2.
     */
    private static int mainSimSlot = 0; 
    private static int subSimSlot = 1;

    /**
     * This default key is replaced by TelephonyManager.PHONE_TYPE_KEY early in initReflection, and
     * it stays replaced even if a later step throws.
     */
    private static String phoneTypeKey = "phone_type";
    private static int phoneTypeGsm = 1;
    private static int phoneTypeSubGsm = 5;
    /**
     * Network-type numbers used for slot mapping, MMS connectivity and routing; initReflection
     * overwrites them with the ConnectivityManager TYPE_MOBILE_* constants.
     */
    private static int mobileGsmType = 28;
    private static int mobileGsmMmsType = 29;
    private static int mobileSubGsmType = 30;
    private static int mobileSubGsmMmsType = 31;
    private static Class<?> telephonyManagerClass;
    private static Class<?> htcSmsManagerClass;
    private static Method divideMessageMethod;
    private static Method sendMultipartMethod;
    private static Method getTypeExtMethod;
    private static Method getMessagesFromIntentMethod;
    private static Method getDefaultMethod;
    private static Method getIccStateMethod;
    private static Method hasIccCardMethod;

    private static Object defaultTelephony;

    /**
     * Set near the end of initReflection, but initHtc resets it to false when any step throws.
     */
    private static boolean dualSimReady = false;
    private static boolean supported;
    private static boolean initialized;
    
    @Override
    public void initialize(Context context) {

    }

    // Resolves the HTC dual-SIM framework APIs; throws if the device does not provide them.
    public static void initReflection(Context context) throws Exception {
        htcSmsManagerClass = Class.forName("android.telephony.HtcIfSmsManager");
        divideMessageMethod = htcSmsManagerClass.getDeclaredMethod("divideMessageExt", String.class,
                int.class);
        sendMultipartMethod = htcSmsManagerClass.getDeclaredMethod("sendMultipartTextMessageExt",
                String.class, String.class, ArrayList.class, ArrayList.class,
                ArrayList.class, Bundle.class, int.class);
        telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
        // These are static getters, so they are invoked with a null receiver; their results become
        // mainPhoneType and subPhoneType and drive every later slot conversion.
        Method getSimIdMethod = telephonyManagerClass.getDeclaredMethod("getDefMainPhoneType");
        Method getSim2IdMethod = telephonyManagerClass.getDeclaredMethod("getDefSubPhoneType");
        int sim1Id = (Integer)getSimIdMethod.invoke(null);
        int sim2Id = (Integer)getSim2IdMethod.invoke(null);
        mainPhoneType = sim1Id;
        subPhoneType = sim2Id;
        Loger.i(TAG, "main phoneType:"+sim1Id);
        Loger.i(TAG, "sub phoneType:"+sim2Id);
        Field phoneTypeKeyField = telephonyManagerClass.getDeclaredField("PHONE_TYPE_KEY");
        String phoneType = (String) phoneTypeKeyField.get(null);
        phoneTypeKey = phoneType;
        Field phoneTypeGsmField = telephonyManagerClass.getDeclaredField("PHONE_TYPE_GSM");
        phoneTypeGsm = phoneTypeGsmField.getInt(null);
        Field phoneTypeSubGsmField = telephonyManagerClass.getDeclaredField("PHONE_TYPE_SUB_GSM");
        phoneTypeSubGsm = phoneTypeSubGsmField.getInt(null);
        // Each default phone type must be one of the two GSM constants. For example, if
        // PHONE_TYPE_GSM is 1 and PHONE_TYPE_SUB_GSM is 5, main 1 with sub 5 passes and so does
        // main 5 with sub 5, while any type outside that pair throws.
        if ((sim1Id == phoneTypeGsm || sim1Id == phoneTypeSubGsm)
                && (sim2Id == phoneTypeGsm || sim2Id == phoneTypeSubGsm)) {

        } else {
           throw new RuntimeException("phone type not support");
        }
        getDefaultMethod = telephonyManagerClass.getDeclaredMethod("getDefault");
        defaultTelephony = getDefaultMethod.invoke(null);
        getIccStateMethod = telephonyManagerClass.getDeclaredMethod("getIccState", int.class);
        hasIccCardMethod = telephonyManagerClass.getDeclaredMethod("hasIccCardExt", int.class);
        // Reads the device's GSM and MMS network-type constants so that later mapping does not
        // depend on the literal defaults.
        Class<?> connectivityManagerClass =
                ConnectivityManager.class;
        Field typeMobileGsmField = connectivityManagerClass
                .getDeclaredField("TYPE_MOBILE_GSM");
        Field typeMobileSubGsmField = connectivityManagerClass
                .getDeclaredField("TYPE_MOBILE_SUB_GSM");
        Field typeMobileGsmMmsField = connectivityManagerClass
                .getDeclaredField("TYPE_MOBILE_GSM_MMS");
        Field typeMobileSubGsmMmsField = connectivityManagerClass
                .getDeclaredField("TYPE_MOBILE_SUB_GSM_MMS");
        mobileGsmType = typeMobileGsmField.getInt(null);
        mobileSubGsmType = typeMobileSubGsmField.getInt(null);
        mobileGsmMmsType = typeMobileGsmMmsField.getInt(null);
        mobileSubGsmMmsType = typeMobileSubGsmMmsField.getInt(null);
        getTypeExtMethod = NetworkInfo.class.getDeclaredMethod("getTypeExt");

        // Nested classes need the $ separator in the name passed to Class.forName.
        getMessagesFromIntentMethod = Class.forName("android.provider.Telephony$Sms$Intents")
                .getDeclaredMethod("getMessagesFromIntent", Intent.class);
        // The SMS store must expose is_cdma_format, because getSmsSimIdColumn and getSimIdColumn
        // name that column.
        if(!isSmsColumnQueryable(context,"IS_CDMA_FORMAT", "is_cdma_format")){
            throw new RuntimeException("has not is_cdma_format field");
        }
        // dualSimReady is raised before the dual-GSM check; if that check throws, initHtc clears
        // it again.
        dualSimReady = true;
        if(!isDualGsmEnabled()) {
            throw new RuntimeException("dual phone disable");
        }
    }

    /**
     * Prefers the vendor getTypeExt. On any failure it falls back to the standard getType(), or to
     * -1 when info is null, so callers still get a type on devices without the extension.
     */
    private static int getExtType(NetworkInfo info) {
        int type = -1;
        try {
            type = (Integer) getTypeExtMethod.invoke(info);
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
            if (info == null) {
                type = -1;
            } else {
                type = info.getType();
            }
        }
        return type;
    }

    /**
     * Resolves dualGSMPhoneEnable again on each call and treats any failure as disabled.
     */
    private static boolean isDualGsmEnabled() {
        boolean enabled = false;
        try {
            Class<?> telephonyManagerClass = Class
                    .forName("android.telephony.TelephonyManager");
            Method dualSimActiveMethod = telephonyManagerClass
                    .getDeclaredMethod("dualGSMPhoneEnable");
            enabled = (Boolean) dualSimActiveMethod.invoke(null);
        } catch (Throwable e) {

        }
        return enabled;
    }

    /**
     * Performs initialization only on the first call and caches the result; synchronized keeps
     * concurrent first calls from running initReflection twice. Support also requires Build.BRAND
     * to start with htc in any letter case, and that brand check does not touch dualSimReady.
     */
    public static synchronized boolean initHtc(Context context) {
        if (initialized) {
            return supported;
        }
        try {
            initReflection(context);
            supported = true;
        } catch (Throwable e) {
            supported = false;
            dualSimReady = false;
        }

        if (!Build.BRAND.toLowerCase().startsWith("htc")) {
            supported = false;
        }

        initialized = true;
        return supported;
    }

    /**
     * Checks the sub types first. With the defaults, type 31 gives slot 1, type 28 gives slot 0,
     * and unmatched types, including -1, give -1.
     */
    public static int getSimSlotFromNetwork(NetworkInfo networkInfo) {
        int extType = getExtType(networkInfo);
        if (extType == mobileSubGsmType || extType == mobileSubGsmMmsType) {
            return subSimSlot;
        }
        if (extType == mobileGsmType || extType == mobileGsmMmsType) {
            return mainSimSlot;
        }
        return -1;
    }

    /**
     * The cast throws ClassCastException unless the SmsManager is an HtcIfSmsManager;
     * divideMessage catches that and falls back.
     */
    public static ArrayList divideMessageInternal(SmsManager manager, String body, int slot)
            throws Exception {
        return (ArrayList) divideMessageMethod.invoke(htcSmsManagerClass.cast(manager), body,
                toPhoneType(slot));
    }
    public static boolean hasIccCard(Object telephony,int phoneType) throws Exception{
        return (Boolean) hasIccCardMethod.invoke(telephony,phoneType);
    }
    /**
     * Unknown slots query phone type 0. Any failure, including use before initReflection, reports
     * the SIM as present.
     */
    public static boolean isSimAvailable(int simSlot) {
        try {
            int phoneType = 0;
            if(simSlot == mainSimSlot) {
                phoneType = mainPhoneType;
            } else if(simSlot == subSimSlot) {
                phoneType = subPhoneType;
            }
            return hasIccCard(defaultTelephony, phoneType);
        } catch (Throwable e) {
            return true;
        }
    }
    public static boolean isDualSimReady() {
        return dualSimReady;
    }
    /**
     * Slot 1 maps to subPhoneType, slot 0 to mainPhoneType, and anything else to 0; with the
     * defaults that gives 5, 1 and 0.
     */
    public static int toPhoneType(int simSlot) {
        if (simSlot == subSimSlot) {
            return subPhoneType;
        } else if (simSlot == mainSimSlot) {
            return mainPhoneType;
        }
        return 0;
    }
    /**
     * The sub type is tested first, so if the device reports equal main and sub types, that phone
     * type always maps to slot 1.
     */
    public static int toSimSlot(int phoneType) {
        if( subPhoneType == phoneType) {
            return subSimSlot;
        } else if ( mainPhoneType == phoneType){
            return mainSimSlot;
        }
        return -1;
    }
    @Override
    public String getSimExtraKey() {
        return phoneTypeKey;
    }
    @Override
    public ArrayList divideMessage(Context context, SmsManager smsManager,String text,int subId) {
        ArrayList messages;
        try {
            messages = divideMessageInternal(smsManager, text, subId);
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
            messages = super.divideMessage(context, smsManager, text, subId);
        }
        return messages;
    }

    @Override
    public void sendMultipartText(Context context, SmsManager smsManager, String destinationAddress,
            String scAddress, ArrayList texts, ArrayList sentIntents,
            ArrayList deliveryIntents, int subId) {
        try {
            sendMultipartMethod.invoke(htcSmsManagerClass.cast(smsManager), destinationAddress,
                    scAddress, texts, sentIntents, deliveryIntents, null,toPhoneType(subId));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getSmsSimIdColumn() {
        return "is_cdma_format";
    }
    @Override
    public String getSimIdColumn() {
        return "is_cdma_format";
    }
    @Override
    public String getCursorSimIdColumn() {
        return phoneTypeKey;
    }

    @Override
    public int getSim1Id() {
        return mainSimSlot;
    }
    @Override
    public int getSim2Id() {
        return subSimSlot;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
        int phoneType = intent.getIntExtra(phoneTypeKey,-1);
        Loger.i(TAG, "phoneType:"+phoneType);
        return toSimSlot(phoneType);
    }
    @Override
    public int getSimIdFromPdu(GenericPdu pdu,Intent intent) {
        int phoneType = intent.getIntExtra(phoneTypeKey,-1);
        Loger.i(TAG, "phoneType:"+phoneType);
        return toSimSlot(phoneType);
    }
    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        return getSimSlotFromNetwork(networkInfo);
    }
    @Override
    public boolean isMobileNetwork(NetworkInfo info) {
        int extType = getExtType(info);
        if (extType == mobileGsmMmsType || extType == mobileSubGsmMmsType) {
            return true;
        }
        return super.isMobileNetwork(info);
    }
    @Override
    public String getSubIdColumn() {
        return null;
    }
    @Override
    public int startUsingNetworkFeature(ConnectivityManager connManager, int networkType,
            String feature, int simSlot) {
        return simSlot == getSim2Id() ? connManager.startUsingNetworkFeature(mobileSubGsmType,
                "enableSUBGSMMMS") : connManager.startUsingNetworkFeature(mobileGsmType,
                "enableGSMMMS");
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connManager, int networkType,
            String feature, int simSlot) {
        return simSlot == getSim2Id() ? connManager.stopUsingNetworkFeature(mobileSubGsmType,
                "enableSUBGSMMMS") : connManager.stopUsingNetworkFeature(mobileGsmType,
                "enableGSMMMS");
    }
    @Override
    public boolean isSim1Active() {
        return isSimAvailable(mainSimSlot);
    }
    @Override
    public boolean isSim2Active() {
        return isSimAvailable(subSimSlot);
    }
    @Override
    public void addCallback(com.nordelor.coolsms.sim.DualSimUtil.SimStateListener listener) {
        
    }
    @Override
    public void removeCallback(com.nordelor.coolsms.sim.DualSimUtil.SimStateListener listener) {
    }

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] messages;
    	try {
    		messages = (SmsMessage[]) getMessagesFromIntentMethod.invoke(null, intent);
		} catch (Exception e) {
			Loger.e(TAG, "", e);
			messages = super.getMessagesFromIntent(intent);
		}
    	return messages;
	}
	@Override
	public boolean requestRouteToHost(ConnectivityManager cm, int address, int slot) {
	    if (slot == mainSimSlot) {
	        return cm.requestRouteToHost(mobileGsmMmsType, address);
	    } else if (slot == subSimSlot) {
	        return cm.requestRouteToHost(mobileSubGsmMmsType, address);
	    }
	    return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, address);
	}
    @Override
    public String getPhoneNumber(int subId) {
        try {
            Method getPhoneNumberMethod = telephonyManagerClass.getDeclaredMethod("getLine1NumberExt", int.class);
            return (String)getPhoneNumberMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;
    }
    @Override
    public String getNetworkOperator(int subId) {
        try {
            Method getNetworkOperatorMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperatorExt", int.class);
            return (String)getNetworkOperatorMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;        
    }
    @Override
    public String getNetworkOperatorName(int subId) {
        try {
            Method getNetworkOperatorNameMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperatorNameExt", int.class);
            return (String)getNetworkOperatorNameMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;        
    }
}
