/*
 * Adapts the DualSimApi contract to HTC handsets whose dual-SIM support lives in the HTC wrapper
 * telephony classes, reaching every vendor call through reflection. initHtcOne must succeed first:
 * it runs initReflection once, caches the resolved classes, methods and default telephony object
 * in static fields that all instances share, and decides whether the device is supported. The rest
 * of the class translates between the app's slot ids (1 and 2) and the vendor phone types (1 and
 * 5) with toPhoneType and toSimSlot, then passes those phone types to the vendor methods. Vendor
 * network-type numbers are mapped to slots for MMS connectivity and routing.
 */
package com.nordelor.coolsms.htc;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HtcOneSmsApi extends DualSimApi{
    private static final String TAG = "HtcOneApi";
    /**
     * Name of the intent extra and cursor column that carry the vendor phone type; read from
     * HtcTelephonyManager.PHONE_TYPE_KEY and required to be non-empty during initReflection.
     */
    private static String phoneTypeKey;
    private static Class htcWrapSmsMessageClass;
    private static Method fragmentTextMethod;
    private static Class[] divideMessageMethods;
    private static Class<?> htcOneSmsManagerClass;
    private static Method sendMultipartMethod;
    private static Class<?> htcTelephonyManagerClass;
    private static Class[] sendMultipartParamTypes;
    private static Class[] getDefaultParamTypes;
    private static Class[] noParamTypes;
    private static Constructor smsManagerConstructor;
    private static Class<?> networkInfoClass;
    private static Method getTypeExtMethod;
    private static Method getMainPhoneTypeMethod;
    private static Method getSubPhoneTypeMethod;
    private static Method dualGsmEnabledMethod;
    private static Method getDefaultMethod;
    private static Class[] iccStateParamTypes;
    private static Method getIccStateMethod;
    private static Method hasIccCardMethod;
    /**
     * Instance returned by HtcTelephonyManager.getDefault(); it is the receiver for the per-SIM
     * instance calls such as hasIccCardExt, getLine1NumberExt and the operator lookups.
     */
    private static Object defaultTelephony;
    private static Field phoneTypeKeyField;
    /**
     * Becomes true only when initReflection completes; unlike supported, it ignores the model
     * check and the dual-SIM-disabled setting.
     */
    private static boolean dualSimReady = false;
    
    private static boolean initialized;
    private static boolean supported;
    
    /**
     * Slot ids the app uses for SIM 1 and SIM 2.
     */
    private static int mainSimSlotId = 1;
    private static int subSimSlotId = 2;
    /**
     * mainSimSlot and subSimSlot hold the vendor phone types that toPhoneType and toSimSlot pair
     * with mainSimSlotId and subSimSlotId: slot 1 with type 1, slot 2 with type 5.
     */
    private static int mainSimSlot = 1;
    private static int subSimSlot = 5;  

    // Resolves the HTC wrapper telephony APIs; throws if the device does not provide them.
    public static void initReflection() throws Exception{
        htcWrapSmsMessageClass = Class.forName("com.htc.wrap.android.telephony.HtcWrapSmsMessage");
        divideMessageMethods = new Class[]{
                String.class, int.class
        };
        fragmentTextMethod= htcWrapSmsMessageClass.getMethod("fragmentText", divideMessageMethods);
        htcOneSmsManagerClass = Class.forName("com.htc.wrap.android.telephony.HtcWrapIfSmsManager");
        sendMultipartParamTypes = new Class[] {
                String.class,String.class,ArrayList.class,ArrayList.class,ArrayList.class,
                Bundle.class,int.class
        };
        sendMultipartMethod  = htcOneSmsManagerClass.getMethod("sendMultipartTextMessageExt", sendMultipartParamTypes);
        getDefaultParamTypes = new Class[] {
            SmsManager.class
        };
        smsManagerConstructor = htcOneSmsManagerClass.getConstructor(getDefaultParamTypes);
        htcTelephonyManagerClass = Class.forName("com.htc.telephony.HtcTelephonyManager");
        noParamTypes = new Class[0];
        getMainPhoneTypeMethod = htcTelephonyManagerClass.getMethod("getMainPhoneType", noParamTypes);
        getSubPhoneTypeMethod = htcTelephonyManagerClass.getMethod("getSubPhoneType",noParamTypes);
        // dualGsmEnabledMethod must be resolved before isDualGsmEnabled runs, since that helper
        // invokes it; a disabled dual-GSM mode aborts initialization with an exception.
        dualGsmEnabledMethod = htcTelephonyManagerClass.getMethod("dualGSMPhoneEnable",noParamTypes);
        if(!isDualGsmEnabled()) {
            throw new RuntimeException("dual gsm phone disable");
        }
        // getDefaultMethod has to be resolved before getDefaultTelephony() uses it to fill
        // defaultTelephony.
        getDefaultMethod = htcTelephonyManagerClass.getMethod("getDefault");
        iccStateParamTypes = new Class[] {int.class};
        defaultTelephony = getDefaultTelephony();
        getIccStateMethod = htcTelephonyManagerClass.getMethod("getIccState",iccStateParamTypes);
        hasIccCardMethod = htcTelephonyManagerClass.getMethod("hasIccCardExt", iccStateParamTypes);
        // A static field, so get(null) reads it without an instance; a null or empty key throws,
        // because every SIM lookup by intent extra or cursor column depends on it.
        phoneTypeKeyField = htcTelephonyManagerClass.getField("PHONE_TYPE_KEY");
        phoneTypeKey = (String)phoneTypeKeyField.get(null);
        if(TextUtils.isEmpty(phoneTypeKey)) {
            throw new RuntimeException("phone type key empty");
        }
        
        networkInfoClass = NetworkInfo.class;
        // Resolved last, so a missing getTypeExt still fails initialization even though getExtType
        // catches errors when invoking it.
        getTypeExtMethod = networkInfoClass.getMethod("getTypeExt");
    }

    @Override
    public void initialize(Context context) {

    }
    @Override
    public String getSimExtraKey() {
        return phoneTypeKey;
    }
    @Override
    public ArrayList divideMessage(Context context, SmsManager smsManager,String text,int subId) {
        ArrayList messages;
        try {
            messages = divideMessageInternal(text, subId);
        } catch (Throwable e) {
            messages = super.divideMessage(context, smsManager, text,subId);
        }
        return messages;
    }
    @Override
    public void sendMultipartText(Context context, SmsManager smsManager,String number,String scAddress,
            ArrayList messages,ArrayList sentIntents,ArrayList deliveryIntents,int subId) {
        try {
            Object object = smsManagerConstructor.newInstance(smsManager);
            sendMultipartMethod.invoke(object, number, scAddress, messages, sentIntents, deliveryIntents, null,
                    toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
            throw new RuntimeException("Send dual sim sms failed");
        }

    }
    @Override
    public String getSmsSimIdColumn() {
        return "sim_slot";
    }
    @Override
    public String getSimIdColumn() {
        return "sim_slot";
    }
    @Override
    public String getCursorSimIdColumn() {
        return phoneTypeKey;
    }

    @Override
    public int getSim1Id() {
        return mainSimSlotId;
    }
    @Override
    public int getSim2Id() {
        return subSimSlotId;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage sms,Intent intent) {
        int phoneType = intent.getIntExtra(phoneTypeKey, getSim1Id());
        Loger.i(TAG, "phoneType:"+phoneType);
        return toSimSlot(phoneType);
    }
    @Override
    public int getSimIdFromPdu(GenericPdu pdu, Intent intent) {
        int phoneType = intent.getIntExtra(phoneTypeKey,-1);
        Loger.i(TAG, "phoneType:"+phoneType);
        return toSimSlot(phoneType);
    }
    @Override
    public int getSimIdFromCursor(Cursor cursor, int columnId) {
        int index = cursor.getColumnIndex("sim_slot");
        if(index < 0) {
            index = cursor.getColumnIndex(phoneTypeKey);
        }
        // Falls back to the given column index when neither column exists
        if (index >= 0) {
            columnId = index;
        }
        int simId;
        if (columnId >= 0) {
            simId = cursor.getInt(columnId);
        }else {
            Loger.e(TAG, "getSimIDFromCursor idx == -1");
            simId = -1;
        }
        return simId;
    }
    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        return getSimSlotFromNetwork(networkInfo);
    }
    @Override
    public boolean isMobileNetwork(NetworkInfo info) {
        if (info.getType() == 29 || info.getType() == 31) {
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
        return simSlot == getSim2Id() ? connManager.startUsingNetworkFeature(30,
                "enableSUBGSMMMS") : connManager.startUsingNetworkFeature(28, "enableGSMMMS");
    }
    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connManager, int networkType,
            String feature, int simSlot) {
        return simSlot == getSim2Id() ? connManager.stopUsingNetworkFeature(30, "enableSUBGSMMMS")
                : connManager.stopUsingNetworkFeature(28, "enableGSMMMS");
    }

    @Override
    public boolean isSim1Active() {
        return isSimAvailable(mainSimSlotId);
    }
    @Override
    public boolean isSim2Active() {
        return isSimAvailable(subSimSlotId);
    }
    @Override
    public void addCallback(com.nordelor.coolsms.sim.DualSimUtil.SimStateListener listener) {

    }
    @Override
    public void removeCallback(com.nordelor.coolsms.sim.DualSimUtil.SimStateListener listener) {
    }

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		return com.nordelor.android.telephony.Telephony.Sms.PduParser.getMessagesFromIntent(intent);
    }
    
    /**
     * The slot is converted with toPhoneType.
     */
    public static ArrayList divideMessageInternal(String body,int slot) throws Exception {
        return (ArrayList)fragmentTextMethod.invoke(null, body, toPhoneType(slot));
    }
    public static boolean isDualGsmEnabled() throws Exception{
        return (Boolean) dualGsmEnabledMethod.invoke(null);
    }

    public static Object getDefaultTelephony() throws Exception {
        return getDefaultMethod.invoke(null);
    }
    
    public static boolean hasIccCard(Object telephony,int phoneType) throws Exception{
        return (Boolean) hasIccCardMethod.invoke(telephony,phoneType);
    }
    /**
     * Unknown slots query phone type 0. Any exception, including a call before initReflection has
     * filled the fields, reports the SIM as present, so callers treat an unreadable state as
     * available.
     */
    public static boolean isSimAvailable(int simSlot) {
        try {
            int phoneType = 0;
            if(simSlot == mainSimSlotId) {
                phoneType = mainSimSlot;
            } else if(simSlot == subSimSlotId) {
                phoneType = subSimSlot;
            }
            return hasIccCard(defaultTelephony, phoneType);
        } catch (Throwable e) {
            return true;
        }
    }
    /**
     * Slot 2 maps to type 5, slot 1 to type 1, and anything else to 0.
     */
    public static int toPhoneType(int simSlot) {
        if (simSlot == subSimSlotId) {
            return subSimSlot;
        } else if (simSlot == mainSimSlotId) {
            return mainSimSlot;
        }
        return 0;
    }
    /**
     * Inverse of toPhoneType: type 5 maps to slot 2, type 1 to slot 1, and other values to -1.
     */
    public static int toSimSlot(int phoneType) {
        if( subSimSlot == phoneType) {
            return subSimSlotId;
        } else if ( mainSimSlot == phoneType){
            return mainSimSlotId;
        }
        return -1;
    }
    /**
     * Runs initialization only on the first call and then returns the cached answer; synchronized
     * keeps concurrent first calls from initializing twice. Support needs successful reflection, a
     * Build.MODEL containing HTC 802 and dual SIM not disabled through SmsCompat. When the model
     * or setting check fails, dualSimReady keeps the value that reflection gave it.
     */
    public static synchronized boolean initHtcOne() {
        if(initialized) {
            return supported;
        }
        try {
            initReflection();
            supported = true;
            dualSimReady = true;
        } catch (Throwable e) {
            supported = false;
            dualSimReady = false;
        }
        if (!Build.MODEL.contains("HTC 802") || SmsCompat.isDualSimDisabled()) {
            supported = false;
        }
        initialized = true;
        return supported;
    }
    /**
     * Ext types 31, 30 and 36 map to slot 2, and 28, 35 and 29 to slot 1; anything else, including
     * the -1 that getExtType returns on failure, gives -1.
     */
    public static int getSimSlotFromNetwork(NetworkInfo networkInfo) {
        int extType = getExtType(networkInfo);
        if (extType == 31 || extType == 30 || extType == 36) {
            return subSimSlotId ;
        } else if(extType == 28 || extType==35 || extType == 29){
            return mainSimSlotId;
        }
        return -1;
    }
    /**
     * Returns -1 if the vendor getTypeExt call fails for any reason, such as a null info or an
     * unresolved method; there is no fallback to getType().
     */
    public static int getExtType(NetworkInfo info) {
        int type = -1;
        try {
            type = (Integer)getTypeExtMethod.invoke(info);
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return type;
    }
    public static boolean isDualSimReady() {
        return dualSimReady;
    }
	@Override
	public boolean requestRouteToHost(ConnectivityManager cm, int address, int slot) {
	    if (slot == mainSimSlotId) {
	        return cm.requestRouteToHost(28, address);
	    } else if (slot == subSimSlotId) {
	        return cm.requestRouteToHost(30, address);
	    }
	    return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, address);
	}
    @Override
    public String getPhoneNumber(int subId) {
        try {
            Method getPhoneNumberMethod = htcTelephonyManagerClass.getMethod("getLine1NumberExt", int.class);
            return (String)getPhoneNumberMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;
    }
    @Override
    public String getNetworkOperator(int subId) {
        try {
            Method getNetworkOperatorMethod = htcTelephonyManagerClass.getMethod("getNetworkOperatorExt", int.class);
            return (String)getNetworkOperatorMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;        
    }
    @Override
    public String getNetworkOperatorName(int subId) {
        try {
            Method getNetworkOperatorNameMethod = htcTelephonyManagerClass.getMethod("getNetworkOperatorNameExt", int.class);
            return (String)getNetworkOperatorNameMethod.invoke(defaultTelephony, toPhoneType(subId));
        } catch (Throwable e) {
            Loger.e(TAG, "", e);
        }
        return null;        
    }
}
