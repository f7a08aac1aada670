/*
 * Fulfils the same DualSimApi contract, but every reflective handle and the slot-to-id mapping are
 * static and filled by initOnce, which must succeed before an instance is used; the constructor
 * and initialize do nothing. initMtkAndLenovo resolves the hidden methods, requires the vendor
 * dual-SIM feature flag, loads siminfo and rejects ids that do not look usable, while initOnce
 * turns any failure into false and caches the outcome. Unlike the ready-flag approach, SIM
 * activity is queried live through hasIccCardGemini, the network SIM comes from a system setting,
 * and SIM state callbacks are ignored.
 */
package com.nordelor.coolsms.i.a.lenovo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LenovoV2SimApi extends DualSimApi {

	private static boolean mtkSupported = false;

	private static Class geminiSmsManagerClass;
	private static Class[] sendMultipartParamTypes;
	private static Method sendMultipartMethod;

	private static Class connectivityManagerClass;
	private static Class[] featureParamTypes;
	private static Method startFeatureMethod;
	private static Method stopFeatureMethod;

	private static Class telephonyManagerClass;
	private static Class noParamTypes[];
	private static Class intParamTypes[];
	private static Method getDefaultMethod;
	private static Method hasIccCardMethod;

	private static Class settingsSystemClass;
	private static Field gprsSettingField;
	private static Field gprsSettingDefaultField;

	private static Class smsMessageClass;
	private static Class[] emptyParamTypes;
	private static Method getMessageSimIdMethod;

	private static Class smsIntentsClass;
	private static Class[] intentParamTypes;
	private static Method getMessagesFromIntentMethod;

	private static Class featureOptionClass;
	private static Field mtkGeminiSupportField;

	/**
	 * Sim info ids for slots 0 and 1, -1 until loadSimInfo reads a row for that slot.
	 */
	private static int slot0SubId = -1;
	private static int slot1SubId = -1;

	/**
	 * initialized records that one attempt was made; initSucceeded holds its result for every
	 * later initOnce call.
	 */
	private static boolean initialized = false;
	private static boolean initSucceeded = false;

	public LenovoV2SimApi() throws Exception {

	}

	/**
	 * Any missing hidden class, method or field below throws straight out, leaving the handles
	 * assigned so far in place and the rest null.
	 */
	public static void initMtkAndLenovo(Context context) throws Exception {
		geminiSmsManagerClass = Class
				.forName("android.telephony.gemini.GeminiSmsManager");
		sendMultipartParamTypes = new Class[] { java.lang.String.class,
				java.lang.String.class, java.util.ArrayList.class,
				Integer.TYPE, java.util.ArrayList.class, java.util.ArrayList.class };
		sendMultipartMethod = geminiSmsManagerClass.getMethod(
				"sendMultipartTextMessageGemini", sendMultipartParamTypes);

		connectivityManagerClass = Class
				.forName("android.net.ConnectivityManager");
		featureParamTypes = new Class[] { Integer.TYPE, java.lang.String.class,
				Integer.TYPE };
		startFeatureMethod = connectivityManagerClass.getMethod(
				"startUsingNetworkFeatureGemini", featureParamTypes);
		stopFeatureMethod = connectivityManagerClass.getMethod(
				"stopUsingNetworkFeatureGemini", featureParamTypes);

		telephonyManagerClass = Class
				.forName("android.telephony.TelephonyManager");
		noParamTypes = new Class[] {};
		getDefaultMethod = telephonyManagerClass.getMethod("getDefault",
				noParamTypes);
		intParamTypes = new Class[] { Integer.TYPE };
		hasIccCardMethod = telephonyManagerClass.getMethod("hasIccCardGemini",
				intParamTypes);

		settingsSystemClass = Class.forName("android.provider.Settings$System");
		gprsSettingField = settingsSystemClass
				.getField("GPRS_CONNECTION_SETTING");
		gprsSettingDefaultField = settingsSystemClass
				.getField("GPRS_CONNECTION_SETTING_DEFAULT");

		smsMessageClass = Class.forName("android.telephony.SmsMessage");
		emptyParamTypes = new Class[] {};
		getMessageSimIdMethod = smsMessageClass.getMethod("getMessageSimId",
				emptyParamTypes);

		smsIntentsClass = Class
				.forName("android.provider.Telephony$Sms$Intents");
		intentParamTypes = new Class[] { Intent.class };
		getMessagesFromIntentMethod = smsIntentsClass.getMethod(
				"getMessagesFromIntent", intentParamTypes);

		// The feature-option class is tried under two package paths; if both fail, the second
		// error is wrapped in a RuntimeException.
		try {
			featureOptionClass = Class
					.forName("com.mediatek.featureoption.FeatureOption");
			mtkGeminiSupportField = featureOptionClass
					.getField("MTK_GEMINI_SUPPORT");
		} catch (Throwable e) {
			try {
				featureOptionClass = Class
						.forName("com.mediatek.common.featureoption.FeatureOption");
				mtkGeminiSupportField = featureOptionClass
						.getField("MTK_GEMINI_SUPPORT");
			} catch (Throwable e1) {
				throw new RuntimeException(e1);
			}
		}
		// getBoolean(null) reads the static flag; false rejects the device.
		if (!mtkGeminiSupportField.getBoolean(null)) {
			throw new RuntimeException("Mtk v2 dual sim not support");
		} else {
			mtkSupported = true;
		}

		// loadSimInfo swallows its own errors, so this check is what catches an unreadable table:
		// slot 0's id must be at least 0, slot 1's at least 1, and the two must differ. E.g. ids 1
		// and 2 pass, while a missing slot left at -1 fails.
		loadSimInfo(context);
		if (slot0SubId < 0 || slot1SubId < 1 || slot0SubId == slot1SubId) {
			throw new RuntimeException("Lenovo v2 dual sim not support");
		}

		// forName throws when the vendor class is absent, which ends initialization as a failure.
		Class lenovoFeatureOptionClass = Class
				.forName("com.lenovo.lenovofeatureoption.LenovoFeatureOption");
		if (lenovoFeatureOptionClass == null) {
			throw new RuntimeException("Lenovo v2 dual sim not support");
		}
	}

	@Override
	public void initialize(Context context) {

	}

	@Override
	public String getSimExtraKey() {
		return "simId";
	}

	@Override
	public void sendMultipartText(Context context, SmsManager smsManager,
			String destinationAddress, String scAddress,
			ArrayList pRequestDatas, ArrayList sentIntents,
			ArrayList deliveryIntents, int subId) {
		// Same send path as the ready-flag variant: the sim info id becomes a slot index, and
		// failure is reported through the sent intents.
		Object msgArgs[] = { destinationAddress, scAddress, pRequestDatas,
				subIdToSlot(subId), sentIntents, deliveryIntents };
		try {
			sendMultipartMethod.invoke(null, msgArgs);
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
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

	@Override
	public int getSim1Id() {
		return slot0SubId;
	}

	@Override
	public int getSim2Id() {
		return slot1SubId;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
		int simId = -1;
		Object args[] = {};
		try {
			// A slot index from the message is mapped to a sim info id; other values, including -1
			// after a failure, pass through.
			simId = (Integer) getMessageSimIdMethod.invoke(sms, args);
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
		}
		if (simId == 0) {
			simId = slot0SubId;
		} else if (simId == 1) {
			simId = slot1SubId;
		}
		return simId;
	}

	@Override
	public int getSimIdFromPdu(GenericPdu pdu, Intent intent) {
		// The extra is treated as a slot index; when no id is known for it, the raw extra is
		// returned, and without an extra the base class decides.
		int extraSimId = intent.getIntExtra(DualSimUtil.getApi().getExtraKey(), -1);
		int simID;
		if (extraSimId != -1) {
			simID = slotToSubId(extraSimId);
			if (simID == -1 ||
					(simID != getSim1Id() && simID != getSim2Id())) {
				simID = extraSimId;
			}
		} else {
			simID = super.getSimIdFromPdu(pdu, intent);
		}
		return simID;
	}

	@Override
	public int getSimIdFromCursor(Cursor c, int simIdIdx) {
		// -1 and -2 ask for a lookup by column name; a missing column gives -1.
		int idx = simIdIdx;
		if (idx == -1) {
			idx = c.getColumnIndex(getSimIdColumn());
		} else if (idx == -2){
			idx = c.getColumnIndex(getCursorSimIdColumn());
		}
		if (idx != -1) {
			return c.getInt(idx);
		} else {
			Loger.e("LenovoV2Api", "getSimIDFromCursor idx == -1");
		}
		return -1;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo network) {
		// Reads the GPRS connection system setting, whose name and default come from hidden
		// Settings.System constants, and returns its value unmapped; the result depends only on
		// that setting, and -1 is returned if reflection fails.
		int simId = -1;
		try {
			simId = Settings.System.getInt(context.getContentResolver(),
					(String)gprsSettingField.get(settingsSystemClass),
					gprsSettingDefaultField.getInt(settingsSystemClass));
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
		}
		return simId;
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_sim_id";
	}

	@Override
	public Uri getCarriersUri(int subId) {
		// The id of slot 1 selects the second carriers table; any other id uses the default.
		if (subId == getSim2Id()) {
			return Uri.parse("content://telephony/carriers_gemini");
		} else {
			return Telephony.Carriers.CONTENT_URI;
		}
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm,
			int networkType, String feature, int subId) {
		// -1 signals a reflection failure; otherwise the hidden method's result is returned.
		int result = -1;
		try {
			Object startFeArgs[] = { networkType, feature, subIdToSlot(subId) };
			result = (Integer) startFeatureMethod.invoke(cm,
					startFeArgs);
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
		}
		return result;
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager cm, int networkType,
			String feature, int subId) {
		int result = -1;
		try {
			Object stopFeArgs[] = { networkType, feature, subIdToSlot(subId) };
			result = (Integer) stopFeatureMethod.invoke(cm,
					stopFeArgs);
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
		}
		return result;
	}

	@Override
	public boolean isSim1Active() {
		// Passes the sim info id; hasIccCardForSlot converts it to a slot index itself.
		return hasIccCardForSlot(getSim1Id());
	}

	@Override
	public boolean isSim2Active() {
		return hasIccCardForSlot(getSim2Id());
	}

	@Override
	public void addCallback(DualSimUtil.SimStateListener l) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener l) {

	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] msgs = null;
		try {
			Object args[] = { intent };
			msgs = (SmsMessage[]) getMessagesFromIntentMethod.invoke(
					smsIntentsClass, args);
		} catch (Exception ex) {
			Loger.e("LenovoV2Api", Loger.getStackTraceString(ex));
		}
		return msgs;
	}

	/**
	 * While both ids are -1, an id of -1 matches slot 0 first.
	 */
	public int subIdToSlot(int subId) {
		if (subId == slot0SubId) {
			return 0;
		} else if (subId == slot1SubId) {
			return 1;
		}
		return -1;
	}

	public int slotToSubId(int slot) {
		if (slot == 0) {
			return slot0SubId;
		} else if (slot == 1) {
			return slot1SubId;
		}
		return -1;
	}

	@Override
	public String getPhoneNumber(int subId) {
		String result = null;
		try {
			Object teleManagerInst = getDefaultMethod.invoke(null);
			Method m = TelephonyManager.class.getMethod("getLine1NumberGemini", int.class);
			result = (String)m.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoV2Api", "", t);
		}
		return result;
	}

	/**
	 * Takes a sim info id, not a slot, and converts it; an unknown id reaches the hidden method as
	 * slot -1. Any failure leaves the default true, so a failed lookup reports the card as
	 * present.
	 */
	public boolean hasIccCardForSlot(int subId) {
		boolean result = true;
		try {
			Object teleManagerInst = getDefaultMethod.invoke(null);
			result = (Boolean)hasIccCardMethod.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoV2Api", "", t);
		}
		return result;
	}

	/**
	 * synchronized so concurrent first calls run initMtkAndLenovo only once; a failure is cached
	 * and never retried.
	 */
	public static synchronized boolean initOnce(Context context) {
		if (!initialized) {
			try {
				initMtkAndLenovo(context);
				initSucceeded = true;
			} catch (Throwable t) {
				initSucceeded = false;
			}
			initialized = true;
		}
		return initSucceeded;
	}

	/**
	 * Same slot-to-id scan as the ready-flag variant, but every error, including from close, is
	 * swallowed, leaving the ids as far as they were read.
	 */
	private static void loadSimInfo(Context context) {
		Cursor c = null;
		try {
			Uri SIMINFO_URI = Uri.parse("content://telephony/siminfo");
			c = context.getContentResolver().query(SIMINFO_URI, null, null,
					null, null);
			if (c != null) {
				while (c.moveToNext()) {
					long sId = c.getLong(c.getColumnIndexOrThrow("_id"));
					int slot = c.getInt(c.getColumnIndexOrThrow("slot"));
					if (slot == 0) {
						slot0SubId = (int) sId;
					} else if (slot == 1) {
						slot1SubId = (int) sId;
					}
				}
			}
		} catch (Throwable t) {
			// unreadable sim info leaves the ids as read so far
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	@Override
	public String getNetworkOperator(int subId) {
		String result = null;
		try {
			Object teleManagerInst = getDefaultMethod.invoke(null);
			Method m = TelephonyManager.class.getMethod("getNetworkOperatorGemini", int.class);
			result = (String)m.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoV2Api", "", t);
		}
		return result;
	}

	@Override
	public String getNetworkOperatorName(int subId) {
		String result = null;
		try {
			Object teleManagerInst = getDefaultMethod.invoke(null);
			Method m = TelephonyManager.class.getMethod("getNetworkOperatorNameGemini", int.class);
			result = (String)m.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoV2Api", "", t);
		}
		return result;
	}

}
