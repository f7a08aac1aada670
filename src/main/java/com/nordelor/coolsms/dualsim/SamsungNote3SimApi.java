/*
 * Adapts a Samsung dual-SIM phone to DualSimApi, with slot 0 on the default TelephonyManager and
 * slot 1 on the second one, while the operator code comes from system properties.
 * isKnownDualSimDevice probes once per process, resolves every reflected method through
 * initReflection and caches the verdict that the constructor checks. Unlike the Note 2 adapter, it
 * registers no SIM-state receiver and keeps no callbacks. Sending has a single reflective path
 * whose failure is reported instead of retried, and the secondary network feature and carriers URI
 * belong to slot 1.
 */
package com.nordelor.coolsms.dualsim;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.KiesDeviceInfo;
import com.nordelor.coolsms.sim.SmsSender;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SamsungNote3SimApi extends DualSimApi {

	/**
	 * Throws an unchecked RuntimeException when the cached probe reports no support.
	 */
	public SamsungNote3SimApi(Context context) throws Exception{
		if (!isKnownDualSimDevice(context)) {
			throw new RuntimeException("not support");
		}
	}

	private static boolean isSupported;
	private static boolean initialized;
	private static boolean stateReady;

	private static Class smsIntentsClass;
	private static Class[] intentArgTypes;
	private static Method getMessagesMethod;

	private static Method sendMultipartMethod;
	private static Class[] sendMultipartArgTypes;

	/**
	 * Every lookup is unguarded, so a device lacking the 11-parameter sendMultipartTextMessage
	 * throws here, and isKnownDualSimDevice then caches it as unsupported.
	 */
	public static void initReflection() throws Exception {
		smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
		intentArgTypes = new Class[1];
		intentArgTypes[0] = Intent.class;
		getMessagesMethod = smsIntentsClass.getMethod("getMessagesFromIntent", intentArgTypes);
        sendMultipartArgTypes = new Class[11];
        sendMultipartArgTypes[0] = String.class;
        sendMultipartArgTypes[1] = String.class;
        sendMultipartArgTypes[2] = ArrayList.class;
        sendMultipartArgTypes[3] = ArrayList.class;
        sendMultipartArgTypes[4] = ArrayList.class;
        sendMultipartArgTypes[5] = boolean.class;
        sendMultipartArgTypes[6] = int.class;
        sendMultipartArgTypes[7] = int.class;
        sendMultipartArgTypes[8] = int.class;
        sendMultipartArgTypes[9] = int.class;
        sendMultipartArgTypes[10] = boolean.class;
        sendMultipartMethod = SmsManager.class.getMethod("sendMultipartTextMessage", sendMultipartArgTypes);
	}

	/**
	 * Left empty because no receiver is registered, so SIM state changes are never pushed.
	 */
	@Override
	public void initialize(final Context context) {
	}

	@Override
	public String getSimExtraKey() {
		return "phonetype";
	}

	/**
	 * Uses the manager passed in and has no fallback send. On failure the message is not retried;
	 * the stack trace is reported with newlines turned into "<br>" and is also logged, and the
	 * sent intents report a generic failure.
	 */
	@Override
	public void sendMultipartText(Context context, SmsManager smsManager, String adress,
			String scAddress, ArrayList parts, ArrayList sentIntents,
			ArrayList deliveryIntents, int simId) {

		try {
			// MmsConfig.dualSimId replaces the default send option when the app prefers dual SIM.
			int sendOption = MmsConfig.defaultSimId;;
			if (MmsConfig.isDualSimPreferred(MmsApp.getApplication())) {
				sendOption = MmsConfig.dualSimId;
			}

			// An instance exists only after a probe in which initReflection succeeded, so
			// sendMultipartMethod is set by the time this runs.
			sendMultipartMethod.invoke(smsManager, adress, scAddress, parts, sentIntents, deliveryIntents, false, 255, 0, sendOption, simId, true);

		}
		catch (Throwable t) {
			StatsReporter.reportEvent("Note3_dualsim_exception", Log.getStackTraceString(t).replace("\n", "<br>"));
			Loger.e("GalaxyNote3Api", "", t);
			reportSendFailure(sentIntents);
		}
	}

	/**
	 * The sub id, sim id and cursor sim id columns all name "phonetype", so cursor lookups by -1
	 * or -2 read the same column.
	 */
	@Override
	public String getSubIdColumn() {
		return "phonetype";
	}

	@Override
	public String getSimIdColumn() {
		return "phonetype";
	}

	@Override
	public String getCursorSimIdColumn() {
		return "phonetype";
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
	public int getSimIdFromMessage(SmsMessage msg, Intent intent) {
		// Delegates to SmsSender.getIntentFormat, and the SmsMessage argument is unused.
		return SmsSender.getIntentFormat(intent);
	}

	/**
	 * Uses the same precedence as the Note 2 adapter. A null intent gives -1, and GSM WAP push or
	 * a "3gpp2" format gives 1. After that come "simSlot", "subscription" and the inherited
	 * lookup, and finally 0.
	 */
	@Override
	public int getSimIdFromPdu(com.nordelor.google.android.mms.pdu.GenericPdu pdu, Intent intent) {
		if (intent == null) {
			return -1;
		}

		if ("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(intent.getAction())) {
			return getSim2Id();
		}

		if ("3gpp2".equals(intent.getStringExtra("format"))) {
			return getSim2Id();
		}

		int simId = intent.getIntExtra("simSlot", -1);
		if (simId == -1) {
			simId = intent.getIntExtra("subscription", -1);
		}

		if (simId != -1)
			return simId;

		simId = super.getSimIdFromPdu(pdu, intent);
		if (simId == -1)
			return getSim1Id();

		return simId;
	}

	@Override
	public int getSimIdFromCursor(Cursor cursor, int index) {
		// -1 and -2 look the column up by name, and any other value is used as the index itself.
		if (index == -1) {
			index = cursor.getColumnIndex(getSimIdColumn());
		} else if (index == -2) {
			index = cursor.getColumnIndex(getCursorSimIdColumn());
		}

		if (index != -1) {
			return cursor.getInt(index);
		} else {
			Loger.e("GalaxyNote3Api", "getSimIDFromCursor idx == -1");
		}

		return -1;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo netInfo) {
		int result = getSimIdForNetwork(netInfo);
		// Type 18 gives slot 1. Otherwise the "net.gprs.current.data" property decides, defaulting
		// to 0.
		return result == -1 ? SystemProperties.getInt("net.gprs.current.data", 0) : result;
	}

	@Override
	public boolean isMobileNetwork(NetworkInfo netInfo) {
		// Types 18 and 38 both count as mobile, though only 18 maps to slot 1 in
		// getSimIdForNetwork.
		if (netInfo.getType() == 18
			|| netInfo.getType() == 38)
			return true;

		return super.isMobileNetwork(netInfo);
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_phonetype";
	}

	/**
	 * Only id 1 gets the secondary carriers URI; every other id, including invalid ones, gets
	 * the carriers URI.
	 */
	@Override
	public Uri getCarriersUri(int simId) {
		if (simId == getSim2Id()) {
			return Uri.parse("content://telephony_secondary/carriers_secondary");
		} else {
			return com.nordelor.android.telephony.Telephony.Carriers.CONTENT_URI;
		}
	}

	/**
	 * Mirrors the Note 2 adapter with the slots swapped: slot 1 first tries "enableMMSSecondary",
	 * and slot 0 uses the caller's feature directly. For example, simID 1 with a first result of 2
	 * returns the second call's result.
	 */
	@Override
	public int startUsingNetworkFeature(ConnectivityManager connMgr, int networkType, String feature, int simID) {
		Loger.i("GalaxyNote3Api", "startUsingNetworkFeature simId=" + simID);
		if (simID == getSim2Id()) {
			int result = connMgr.startUsingNetworkFeature(networkType, "enableMMSSecondary");
			// on result 2 or 3, retry with the requested feature
			if (result == 0x00000003 || result == 0x00000002) {
				return connMgr.startUsingNetworkFeature(networkType, feature);
			} else {
				return result;
			}
		} else {
			return connMgr.startUsingNetworkFeature(networkType, feature);
		}

	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager connMgr, int networkType, String feature, int simId) {
		if (simId == getSim2Id()) {
			int result = connMgr.stopUsingNetworkFeature(networkType, "enableMMSSecondary");
			// on result 2 or 3, retry with the requested feature
			if (result == 0x00000003 || result == 0x00000002) {
				return connMgr.stopUsingNetworkFeature(networkType, feature);
			} else {
				return result;
			}
		} else {
			return connMgr.stopUsingNetworkFeature(networkType, feature);
		}
	}

	@Override
	public boolean isSim1Active() {
		TelephonyManager tm = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
		return tm != null ? tm.hasIccCard() : true; // default is active
	}

	@Override
	public boolean isSim2Active() {
		TelephonyManager tm = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
		return tm != null ? tm.hasIccCard() : true; // default is active
	}

	/**
	 * Both callback methods ignore their listener, so nothing is ever notified here.
	 */
	@Override
	public void addCallback(DualSimUtil.SimStateListener listener) {
	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener listener) {
	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] msgs = null;
		try {
			Object[] params = new Object[1];
			params[0] = intent;
			// The receiver passed to invoke is ignored for a static method, and any exception is
			// logged and null returned.
			msgs = (SmsMessage[])getMessagesMethod.invoke(smsIntentsClass, params);
		} catch (Exception e) {
			Loger.e("GalaxyNote3Api", "", e);
		}
		return msgs;
	}

	/**
	 * Synchronized, so concurrent first calls probe only once. Multi-SIM support is checked before
	 * reflection, and when the brand or multi-SIM check fails, the flags keep their false
	 * defaults. The model must equal "SM-N9002" exactly, or KiesDeviceInfo must report dual SIM.
	 */
	public synchronized static boolean isKnownDualSimDevice(Context context) {

		if(initialized){
			return isSupported;
		}

		if (Build.BRAND.equals("samsung")) {
			if (SmsSender.isMultiSimSupported(context)) {
				try {
					initReflection();
					if (Build.MODEL.equals("SM-N9002") ||
							KiesDeviceInfo.getInstance().isDualSimSupported()) {
						isSupported = true;
					} else {
						isSupported = false;
					}
					// Set even when the model is rejected, since reflection succeeded.
					stateReady = true;
				} catch (Throwable e) {
					stateReady = false;
					isSupported = false;
				}
			}
		}

		initialized = true;
		return isSupported;
	}

	public static int getSimIdForNetwork(NetworkInfo netInfo) {
		if (netInfo != null && netInfo.getType() == 18) {
			return 1;
		}

		return -1;
	}

	public static boolean isReady() {
		return stateReady;
	}

	/**
	 * An id other than 0 or 1 leaves the manager null. The resulting exception is logged and null
	 * is returned, as in getNetworkOperatorName.
	 */
	@Override
	public String getPhoneNumber(int simId) {
		try {
			TelephonyManager tmgr = null;
			if (simId  == getSim1Id()) {
				tmgr = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
			} else if (simId == getSim2Id()) {
				tmgr = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
			}

			return tmgr.getLine1Number();
		} catch (Throwable e) {
			Loger.e("GalaxyNote3Api", "", e);
		}
		return null;
	}

    // reads the MCC/MNC system property, trying the secondary-slot variants for other sims
    private static String getOperatorNumeric(int simId){
        String mccMnc = null;
        // Slot 0 reads the plain property. Any other id, including invalid ones, tries the "_1"
        // suffix, then the "2" suffix, then the plain property. For example, id 1 with
        // "gsm.operator.numeric_1" empty and "gsm.operator.numeric2" set returns the latter.
        if (simId == 0)
            mccMnc = SystemProperties.get("gsm.operator.numeric");
        else {
            String default_prop = "gsm.operator.numeric";
            String secondary_prop = default_prop+ "_1";
            mccMnc = SystemProperties.get(secondary_prop);
            if (TextUtils.isEmpty(mccMnc)) {
                default_prop = default_prop+ "2";
                mccMnc = SystemProperties.get(default_prop);
                if (TextUtils.isEmpty(mccMnc)){
                    mccMnc = SystemProperties.get("gsm.operator.numeric");
                }
            }
        }
        return mccMnc;
    }
	@Override
	public String getNetworkOperator(int simId) {
            // Reads system properties instead of a TelephonyManager, so ids other than 0 and 1
            // take the secondary-property path rather than failing.
            return getOperatorNumeric(simId);
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		try {
			TelephonyManager tmgr = null;
			if (simId == getSim1Id()) {
				tmgr = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
			} else if (simId == getSim2Id()) {
				tmgr = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
			}

			return tmgr.getNetworkOperatorName();
		} catch (Throwable e) {
			Loger.e("GalaxyNote3Api", "", e);
		}
		return null;
	}
}
