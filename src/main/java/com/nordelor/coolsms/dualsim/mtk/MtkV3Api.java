/*
 * Adapts the dual-SIM abstraction to a MediaTek-style telephony stack by finding vendor classes,
 * methods and fields through reflection and calling them. isAvailable runs isKnownDualSimDevice
 * once; that call resolves every reflective handle, fills the static mapping between SIM info ids
 * and slot numbers, and registers a receiver that rebuilds the mapping whenever SIM state changes.
 * Instance methods turn the caller's SIM ids into slots with toSimSlot, or slots back into ids
 * with toSimId, before or after each vendor call. Most of them catch failures, log them and return
 * -1, null or a default. All state is static, so every instance shares the same handles and
 * mapping.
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
import android.util.Log;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MtkV3Api extends DualSimApi {
	/**
	 * simIdSlot0 and simIdSlot1 hold the SIM info id found in slot 0 and slot 1, and slotOfSimId0
	 * and slotOfSimId1 hold the matching slot numbers; -1 means not found, and loadSimInfos
	 * rewrites all four.
	 */
	private static int simIdSlot0 = -1;
	private static int simIdSlot1 = -1;
	private static int slotOfSimId0 = -1;
	private static int slotOfSimId1 = -1;

	/**
	 * Set once the feature-option check passes; isAvailable reads it to decide whether a later
	 * failure is worth reporting.
	 */
	private static boolean dualSimReady = false;

	private static Class featureOptionClazz;
	private static Field geminiSupportField;

	private static Method getDefault;
	private static Method sendMultipartTextMessage;
	private static Class smsManagerExClazz;
	private static Class connectivityManagerClazz;

	private static Class[] sendSmsParamTypes;

	private static Method startUsingNetworkFeatureGemini;
	private static Method stopUsingNetworkFeatureGemini;
	private static Class[] networkFeatureParamTypes;

	private static Method getLine1Number;
	private static Method hasIccCardMethod;
	private static Method getNetworkOperator;
	private static Method getNetworkOperatorName;
	private static Method getSubscriberId;
	private static Method getSimState;
	private static Method telephonyManagerGetDefault;

	private static Class telephonyManagerExClazz;
	private static Class[] simIdParamTypes;
	private static Class[] noParamTypes;

	private static Class systemSettingsClazz;
	private static Field gprsConnectionSettingField;
	private static Field gprsConnectionSettingDefaultField;

	private static Class smsMessageClazz;
	private static Method getMessageSimId;
	private static Class[] emptyParamTypes;
	private static Class telephonyIntentsClazz;

	private static Method getMessagesFromIntentMethod;
	private static Class[] intentParamTypes;

	private static Class simInfoManagerClazz;
	private static Method getSimInfoById;
	private static Method getSimInfoBySlot;
	private static Method getAllSimInfoList;
	private static Class simInfoRecordClazz;

	private static Method getInsertedSimInfoList;
	private static Field slotIdField;
	private static Field simInfoIdField;

	/**
	 * Cache the outcome of the first isAvailable call, so a failed probe is not retried.
	 */
	private static boolean initAttempted = false;
	private static boolean initSucceeded = false;

	public MtkV3Api() throws Exception {
		super();
	}

	/**
	 * Returns normally only if the feature check passes, every reflective lookup succeeds and at
	 * least one slot mapping is found; any other outcome is signalled by throwing.
	 */
	public static void isKnownDualSimDevice(Context context)
			throws Exception {
		try {
			featureOptionClazz = Class.forName("com.mediatek.featureoption.FeatureOption");
			geminiSupportField = featureOptionClazz.getField("MTK_GEMINI_SUPPORT");
		} catch (Throwable e) {
			// Falls back to the second package; if that also fails, finding the Lenovo class lets
			// execution continue with geminiSupportField possibly null, and not finding it
			// propagates ClassNotFoundException.
			try {
				featureOptionClazz = Class.forName("com.mediatek.common.featureoption.FeatureOption");
				geminiSupportField = featureOptionClazz.getField("MTK_GEMINI_SUPPORT");
			} catch (Throwable e2) {
				Class leno = Class.forName("com.lenovo.lenovofeatureoption.LenovoFeatureOption");
				if (leno == null) {
					throw new RuntimeException(e2);
				}
			}
		}
		boolean hasGinmini = DualSimUtil.isGeminiSupported();
		// Rejects the device only when both the vendor field and DualSimUtil report no Gemini
		// support; with no field, the DualSimUtil result is not checked.
		if (geminiSupportField != null) {
			boolean isGeminie = geminiSupportField.getBoolean(null);
			if (!isGeminie && !hasGinmini) {
				throw new RuntimeException("Mtk v3 dual sim not support");
			}
		}

		// Set before the lookups below, so a missing vendor method still leaves the flag true and
		// isAvailable reports that exception.
		dualSimReady = true;
		smsManagerExClazz = Class.forName("com.mediatek.telephony.SmsManagerEx");
		// getMethod needs these exact parameter types; the trailing int receives a slot number
		// from toSimSlot, not a SIM id.
		sendSmsParamTypes = new Class[]{String.class, String.class, ArrayList.class,
				ArrayList.class, ArrayList.class, int.class};
		sendMultipartTextMessage = smsManagerExClazz.getMethod("sendMultipartTextMessage", sendSmsParamTypes);
		getDefault = smsManagerExClazz.getMethod("getDefault");

		connectivityManagerClazz = Class.forName("android.net.ConnectivityManager");
		networkFeatureParamTypes = new Class[]{int.class, String.class, int.class};
		startUsingNetworkFeatureGemini = connectivityManagerClazz.getMethod("startUsingNetworkFeatureGemini", networkFeatureParamTypes);
		stopUsingNetworkFeatureGemini = connectivityManagerClazz.getMethod("stopUsingNetworkFeatureGemini", networkFeatureParamTypes);

		telephonyManagerExClazz = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
		noParamTypes = new Class[0];
		telephonyManagerGetDefault = telephonyManagerExClazz.getMethod("getDefault", noParamTypes);
		simIdParamTypes = new Class[]{int.class};
		hasIccCardMethod = telephonyManagerExClazz.getMethod("hasIccCard", simIdParamTypes);
		getLine1Number = telephonyManagerExClazz.getMethod("getLine1Number", simIdParamTypes);
		getNetworkOperator = telephonyManagerExClazz.getMethod("getNetworkOperator", simIdParamTypes);
		getNetworkOperatorName = telephonyManagerExClazz.getMethod("getNetworkOperatorName", simIdParamTypes);
		getSubscriberId = telephonyManagerExClazz.getMethod("getSubscriberId", simIdParamTypes);
		getSimState = telephonyManagerExClazz.getMethod("getSimState", simIdParamTypes);

		systemSettingsClazz = Class.forName("android.provider.Settings$System");
		gprsConnectionSettingField = systemSettingsClazz.getField("GPRS_CONNECTION_SETTING");
		gprsConnectionSettingDefaultField = systemSettingsClazz.getField("GPRS_CONNECTION_SETTING_DEFAULT");

		smsMessageClazz = Class.forName("android.telephony.SmsMessage");
		emptyParamTypes = new Class[0];
		getMessageSimId = smsMessageClazz.getMethod("getMessageSimId", emptyParamTypes);
		telephonyIntentsClazz = Class.forName("android.provider.Telephony$Sms$Intents");
		intentParamTypes = new Class[]{Intent.class};
		getMessagesFromIntentMethod = telephonyIntentsClazz.getMethod("getMessagesFromIntent", intentParamTypes);

		simInfoManagerClazz = Class.forName("com.mediatek.telephony.SimInfoManager");
		getSimInfoById = simInfoManagerClazz.getMethod("getSimInfoById", Context.class, long.class);
		getSimInfoBySlot = simInfoManagerClazz.getMethod("getSimInfoBySlot", Context.class, int.class);
		simInfoRecordClazz = Class.forName("com.mediatek.telephony.SimInfoManager$SimInfoRecord");
		slotIdField = simInfoRecordClazz.getField("mSimSlotId");
		simInfoIdField = simInfoRecordClazz.getField("mSimInfoId");
		getAllSimInfoList = simInfoManagerClazz.getMethod("getAllSimInfoList", Context.class);
		getInsertedSimInfoList = simInfoManagerClazz.getMethod("getInsertedSimInfoList", Context.class);

		// The checks below fail only when both ids, or both slots, are still -1, so a phone with
		// one SIM inserted still passes.
		loadSimInfos(context);
		// 如果该手机sim1, sim2有slot, simId信息, 则loadSimInfos会设置正确的slot, simId信息
		// 如果通过loadSimInfos, 并没有设置好slot或simId信息, 则查询telephony siminfo表
		if (simIdSlot0 == simIdSlot1 && simIdSlot0 < 0){
			throw new RuntimeException("Mtk V3 dual sim not support");
		}
		if (slotOfSimId0 == slotOfSimId1 && slotOfSimId0 < 0){
			throw new RuntimeException("Mtk V3 dual sim not support");
		}

		// Registers on the application context when one exists, so the receiver is not bound to a
		// short-lived caller context.
		if (context.getApplicationContext() == null){
			registerSimStateReceiver(context);
		} else{
			registerSimStateReceiver(context.getApplicationContext());
		}
	}

	/**
	 * 使用getInsertedSimInfoList接口，获取当前插入的sim卡信息。
	 */
	private static void loadSimInfos(Context context) {
		// Clears the old mapping first, so a SIM removed since the last broadcast does not keep
		// its id.
		simIdSlot0 = -1;
		simIdSlot1 = -1;
		slotOfSimId0 = -1;
		slotOfSimId1 = -1;

		List insertedSimInfos = getInsertedSimInfos(context);
		if (insertedSimInfos != null) {
			// The first record fills the slot 0 fields only if it reports slot 0 and otherwise
			// fills the slot 1 fields; for example, a lone SIM with id 5 in slot 1 gives
			// simIdSlot1=5, slotOfSimId1=1 and leaves slot 0 at -1.
			if (insertedSimInfos.size() >= 1) {
				Object simInfo0 = insertedSimInfos.get(0);
				if (readSlotId(simInfo0) == 0) {
					simIdSlot0 = readSimInfoId(simInfo0);
					slotOfSimId0 = readSlotId(simInfo0);
				} else {
					simIdSlot1 = readSimInfoId(simInfo0);
					slotOfSimId1 = readSlotId(simInfo0);
				}
			}
			// The second record fills slot 1 unless it reports another slot, in which case it
			// overwrites the slot 0 fields.
			if (insertedSimInfos.size() >= 2) {
				Object simInfo1 = insertedSimInfos.get(1);
				if (readSlotId(simInfo1) == 1) {
					simIdSlot1 = readSimInfoId(simInfo1);
					slotOfSimId1 = readSlotId(simInfo1);
				} else {
					simIdSlot0 = readSimInfoId(simInfo1);
					slotOfSimId0 = readSlotId(simInfo1);
				}
			}
		}

		// Falls back to the content provider only when both ids or both slots are still -1.
		if (simIdSlot0 == simIdSlot1 && simIdSlot0 < 0) {
			querySimInfoTable(context);
		} else if (slotOfSimId0 == slotOfSimId1 && slotOfSimId0 < 0) {
			querySimInfoTable(context);
		}
	}

	/**
	 * 查询telephony siminfo表，设置slot和simId信息；查询失败时使用默认值。
	 */
	private static void querySimInfoTable(Context context) {
		Uri uri = Uri.parse("content://telephony/siminfo");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				// Rows whose slot is neither 0 nor 1 are skipped, a later row for the same slot
				// overwrites an earlier one, and the long id is cast to int.
				while (cursor.moveToNext()) {
					final long simInfoId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					final int slotId = cursor.getInt(cursor.getColumnIndexOrThrow("slot"));
					if (slotId == 0) {
						simIdSlot0 = (int)simInfoId;
						slotOfSimId0 = 0;
					} else if (slotId == 1) {
						simIdSlot1 = (int)simInfoId;
						slotOfSimId1 = 1;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// On any query or column error it assumes ids 1 and 2 in slots 0 and 1; a null cursor
			// instead leaves every value at -1.
			simIdSlot0 = 1;
			slotOfSimId0 = 0;
			simIdSlot1 = 2;
			slotOfSimId1 = 1;
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each SIM_STATE_CHANGED broadcast rebuilds the static mapping that every instance reads.
	 */
	private static void registerSimStateReceiver(final Context appContext){
		IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
					loadSimInfos(appContext);
				}
			}
		}, filter);
	}

	/**
	 * Left empty because all setup happens in the static isKnownDualSimDevice.
	 */
	@Override
	public void initialize(Context context) {
	}

	@Override
	public String getSimExtraKey() {
		return "simId";
	}

	@Override
	public void sendMultipartText(Context context, SmsManager defaultSmsManager,
								  String pdu, String foo, ArrayList arrayList, ArrayList sentPendingIntent, ArrayList delPendingIntent, int simId) {
		Object[] params;
		// The last argument is the slot, not the SIM id. It is -1 when simId matches neither SIM.
		// Failures are logged and reported through the sent intents with a generic failure code.
		params = new Object[]{pdu, foo, arrayList, sentPendingIntent, delPendingIntent, toSimSlot(simId)};
		try {
			// getDefault is static, so it is invoked with a null receiver, and a fresh default
			// instance is fetched for each send.
			Object smsManagerEx = getDefault.invoke(null);
			sendMultipartTextMessage.invoke(smsManagerEx, params);
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
			reportSendFailure(sentPendingIntent);
		}

	}

	/**
	 * All three column getters return the same "sim_id" column.
	 */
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
		return simIdSlot0;
	}

	@Override
	public int getSim2Id() {
		return simIdSlot1;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage mesasge, Intent intent) {
		Object[] params = {};
		int sim = -1;
		try {
			// The vendor call yields a slot, which is mapped to a SIM id below; if the call fails,
			// sim stays -1.
			sim = (Integer) getMessageSimId.invoke(mesasge, params);
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), Loger.getStackTraceString(e));
		}
		// With slots 0 and 1 mapped to ids 3 and 7, a reported slot of 1 returns 7; a slot
		// matching neither entry is returned unchanged.
		if (sim == slotOfSimId0) {
			sim = simIdSlot0;
		} else if (sim == slotOfSimId1) {
			sim = simIdSlot1;
		}

		return sim;
	}

	@Override
	public int getSimIdFromCursor(Cursor cursor, int idx) {
		int sim = -1;
		// -1 and -2 are sentinel indexes that ask for a column lookup by name; both names resolve
		// to "sim_id".
		if (idx == -1) {
			idx = cursor.getColumnIndex(getSimIdColumn());
		} else if (idx == -2) {
			idx = cursor.getColumnIndex(getCursorSimIdColumn());
		}
		if (idx != -1) {
			sim = cursor.getInt(idx);
		} else {
			Loger.e(MtkV3Api.class.getSimpleName(), "getSimIDFromCursor idx == -1");
		}

		return sim;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo info) {
		int sim = -1;
		try {
			// The setting's key and default are read from static fields, so the object passed to
			// get and getInt is ignored; the stored value is returned without slot-to-id mapping.
			sim = Settings.System.getInt(context.getContentResolver(), (String) gprsConnectionSettingField.get(systemSettingsClazz), gprsConnectionSettingDefaultField.getInt(systemSettingsClazz));
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return sim;
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_sim_id";
	}

	@Override
	public Uri getCarriersUri(int sim) {
		// Only the second SIM's id selects the carriers2 table; every other value, including -1,
		// uses the standard carriers URI.
		if (sim == getSim2Id()) {
			return Uri.parse("content://telephony/carriers2");
		}
		return Telephony.Carriers.CONTENT_URI;
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm, int networkType, String apnType, int simId) {
		int ret = -1;
		try {
			// An id matching neither SIM becomes slot -1, which is still passed to the vendor
			// method; ret stays -1 if the call throws.
			int simSlotId = toSimSlot(simId);
			Object[] params = {networkType, apnType, simSlotId};
			ret = (Integer) startUsingNetworkFeatureGemini.invoke(cm, params);
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), Loger.getStackTraceString(e));
		}

		return ret;
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager cm, int networkType, String apnType, int simId) {
		int ret = -1;
		try {
			// Same id-to-slot conversion as the start call, with the same -1 result on failure.
			int simSlotId = toSimSlot(simId);
			Object[] params = {networkType, apnType, simSlotId};
			ret = (Integer) stopUsingNetworkFeatureGemini.invoke(cm, params);
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), Loger.getStackTraceString(e));
		}

		return ret;
	}

	@Override
	public boolean isSim1Active() {
		// hasIccCard defaults to true when the reflective call fails, so a SIM counts as active
		// unless the vendor says otherwise.
		return hasIccCard(getSim1Id());
	}

	@Override
	public boolean isSim2Active() {
		return hasIccCard(getSim2Id());
	}

	/**
	 * Listeners are not stored, so they receive no SIM changes from this class; only the internal
	 * receiver reacts to them.
	 */
	@Override
	public void addCallback(DualSimUtil.SimStateListener callback) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener callback) {
	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] messages = null;
		try {
			Object[] params = {intent};
			// The method is static, so the class object passed as receiver is ignored; messages
			// stay null if the call fails.
			messages = (SmsMessage[]) getMessagesFromIntentMethod.invoke(telephonyIntentsClazz, params);
		} catch (Exception e) {
			Loger.e(MtkV3Api.class.getSimpleName(), Loger.getStackTraceString(e));
		}
		return messages;
	}

	@Override
	public int getSimIdFromPdu(GenericPdu pdu, Intent intent) {
		// The extra carries a slot number; -1 means it is absent, and the superclass decides
		// instead.
		int extraSimId = intent.getIntExtra(DualSimUtil.getInstance().getSimExtra(), -1);
		if (extraSimId == -1) {
			return super.getSimIdFromPdu(pdu, intent);
		}
		// With slot 0 mapped to id 3, an extra of 0 returns 3; an extra of 9 maps to -1, and the
		// raw 9 is returned.
		int simid = toSimId(extraSimId);
		if (simid == -1 || !(simid == getSim1Id() || simid == getSim2Id())) {
			return extraSimId;
		}
		return simid;
	}

	public int toSimSlot(int simId) {
		// Checks slot 0 first; with ids 3 and 4 in slots 0 and 1, toSimSlot(4) returns 1.
		if (simId == simIdSlot0) {
			return slotOfSimId0;
		} else if (simId == simIdSlot1) {
			return slotOfSimId1;
		}
		return -1;
	}

	public int toSimId(int slot) {
		// The reverse of toSimSlot; when a slot is unknown, its -1 entry matches an argument of -1
		// and returns that slot's id, which is also -1.
		if (slot == slotOfSimId0) {
			return simIdSlot0;
		} else if (slot == slotOfSimId1) {
			return simIdSlot1;
		}
		return -1;
	}

	@Override
	public String getPhoneNumber(int slotId) {
		String number = null;
		try {
			Object telephonyManagerEx = telephonyManagerGetDefault.invoke(null);
			// The argument goes through toSimSlot, so callers pass a SIM id; null is returned on
			// failure.
			number = (String) getLine1Number.invoke(telephonyManagerEx, toSimSlot(slotId));
		} catch (Throwable e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
		}

		return number;
	}

	public boolean hasIccCard(int sim) {
		boolean card = true;
		try {
			Object telephonyManagerEx = telephonyManagerGetDefault.invoke(null);
			card = (Boolean) hasIccCardMethod.invoke(telephonyManagerEx, toSimSlot(sim));
		} catch (Throwable e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
		}

		return card;
	}

	/**
	 * synchronized so concurrent first calls run the probe only once; after that, the cached
	 * result is returned even when the probe failed.
	 */
	public static synchronized boolean isAvailable(Context context) {
		if (initAttempted){
			return initSucceeded;
		}

		try {
			MtkV3Api.isKnownDualSimDevice(context);
			initSucceeded = true;
		} catch (Throwable e) {
			initSucceeded = false;
			try {
				// Reports only failures that happen after the feature check passed, with stack
				// trace newlines replaced by <br> so the trace fits one field.
				if (MtkV3Api.isDualSimReady()){
					String msg = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
					StatsReporter.report("Dualsim_exc_mtkv3",
							"board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getReportInfo() + msg);
				}
			} catch (Throwable ignore) {
			}
		}
		initAttempted = true;
		return initSucceeded;
	}

	public static boolean isDualSimReady() {
		return dualSimReady;
	}

	@Override
	public String getNetworkOperator(int sim) {
		String name = null;
		try {
			Object phoneManagerEx = telephonyManagerGetDefault.invoke(null);
			// Converts the SIM id to a slot before asking the vendor manager; null is returned on
			// failure.
			name = (String) getNetworkOperator.invoke(phoneManagerEx, toSimSlot(sim));
		} catch (Throwable e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return name;
	}

	@Override
	public String getNetworkOperatorName(int sim) {
		String operator = null;
		try {
			Object phoneManagerEx = telephonyManagerGetDefault.invoke(null);
			// Same id-to-slot conversion and null-on-failure result as getNetworkOperator.
			operator = (String) getNetworkOperatorName.invoke(phoneManagerEx, toSimSlot(sim));
		} catch (Throwable e) {
			Loger.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return operator;
	}

	public static int readSlotId(Object simInfo){
		try {
			// Returns -1 when the field is unset or the read fails, which loadSimInfos then treats
			// as "not slot 0" or "not slot 1".
			return slotIdField.getInt(simInfo);
		} catch (Throwable e){
			Log.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return -1;
	}

	public static int readSimInfoId(Object simInfo){
		try {
			// The long id is cast to int, and -1 is returned on failure.
			return (int)simInfoIdField.getLong(simInfo);
		} catch (Throwable e){
			Log.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return -1;
	}

	public static List getInsertedSimInfos(Context ctx){
		List simInfoList = null;
		try {
			// Static vendor method; null is returned on failure, and loadSimInfos treats null as
			// no inserted SIMs.
			simInfoList = (List)getInsertedSimInfoList.invoke(null, ctx);
		} catch (Throwable e){
			Log.e(MtkV3Api.class.getSimpleName(), "", e);
		}
		return simInfoList;
	}
}
