/*
 * Adapts a dual-SIM telephony framework that is reachable only through reflection to the
 * DualSimApi contract the app uses. Field initializers resolve every hidden class, method and
 * constant while the instance is built, so construction throws if any is absent, and the
 * constructor then reads both slots' states once. initialize must run before the other calls: it
 * registers a SIM_STATE_CHANGED receiver that keeps the two ready flags current and notifies
 * listeners, then reads the siminfo table that maps slots 0 and 1 to sim info ids. Those static
 * ids are turned back into slot indexes by subIdToSlot before each hidden call that takes a slot.
 */
package com.nordelor.coolsms.i.a.lenovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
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

public class LenovoSimApi extends DualSimApi {

	/**
	 * Sim info ids for slots 0 and 1, filled by loadSimInfo and -1 until a row for that slot is
	 * read; static so readSimId can map without an instance, and shared by every instance.
	 */
	private static int slot0SubId = -1;
	private static int slot1SubId = -1;
	/**
	 * Values returned by isSim1Active and isSim2Active; set by the constructor and rewritten on
	 * each SIM state broadcast.
	 */
	private boolean sim1Ready = false;
	private boolean sim2Ready = false;

	private BroadcastReceiver simStateReceiver;
	/**
	 * Holds DualSimUtil.SimStateListener objects; it is created in registerSimReceiver, so
	 * addCallback and removeCallback depend on initialize having run.
	 */
	private ArrayList listeners;
	private IntentFilter simStateFilter;

	/**
	 * Each lookup in these initializers throws if the hidden class, method or field is missing,
	 * and that exception leaves the constructor, which declares throws Exception.
	 */
	private Class geminiSmsManagerClass = Class
			.forName("android.telephony.gemini.GeminiSmsManager");
	private Class parTypes[] = { java.lang.String.class, java.lang.String.class,
			java.util.ArrayList.class, Integer.TYPE, java.util.ArrayList.class,
			java.util.ArrayList.class };
	private final Method sendMultipartMethod = geminiSmsManagerClass.getMethod(
			"sendMultipartTextMessageGemini", parTypes);

	private Class connectivityManagerClass = Class
			.forName("android.net.ConnectivityManager");
	private Class featureParamTypes[] = { Integer.TYPE, java.lang.String.class,
			Integer.TYPE };
	private final Method startFeatureMethod = connectivityManagerClass
			.getMethod("startUsingNetworkFeatureGemini", featureParamTypes);
	private final Method stopFeatureMethod = connectivityManagerClass
			.getMethod("stopUsingNetworkFeatureGemini", featureParamTypes);

	private final Class iccCardClass = Class
			.forName("com.android.internal.telephony.IccCard");
	private final Field iccStateKeyField = iccCardClass
			.getField("INTENT_KEY_ICC_STATE");
	private final Field iccReadyField = iccCardClass
			.getField("INTENT_VALUE_ICC_READY");
	private final Field iccImsiField = iccCardClass
			.getField("INTENT_VALUE_ICC_IMSI");
	private final Field iccLoadedField = iccCardClass
			.getField("INTENT_VALUE_ICC_LOADED");

	private final Class telephonyManagerClass = Class
			.forName("android.telephony.TelephonyManager");
	private final Class noParamTypes[] = {};
	private final Class intParamTypes[] = { Integer.TYPE };
	private final Method getDefaultMethod = telephonyManagerClass.getMethod(
			"getDefault", noParamTypes);
	private final Method getSimStateMethod = telephonyManagerClass.getMethod(
			"getSimStateGemini", intParamTypes);
	private final Field simStateReadyField = telephonyManagerClass
			.getField("SIM_STATE_READY");

	private final Class phoneClass = Class
			.forName("com.android.internal.telephony.Phone");
	private final Field geminiSim1Field = phoneClass
			.getField("GEMINI_SIM_1");
	private final Field geminiSim2Field = phoneClass
			.getField("GEMINI_SIM_2");
	private final Field geminiSimIdKeyField = phoneClass
			.getField("GEMINI_SIM_ID_KEY");

	private final Class settingsSystemClass = Class
			.forName("android.provider.Settings$System");
	private final Field gprsSettingField = settingsSystemClass
			.getField("GPRS_CONNECTION_SETTING");
	private final Field gprsSettingDefaultField = settingsSystemClass
			.getField("GPRS_CONNECTION_SETTING_DEFAULT");

	private final Class smsMessageClass = Class
			.forName("android.telephony.SmsMessage");
	private final Class emptyParamTypes[] = {};
	private final Method getMessageSimIdMethod = smsMessageClass.getMethod(
			"getMessageSimId", emptyParamTypes);

	private final Class smsIntentsClass = Class
			.forName("android.provider.Telephony$Sms$Intents");
	private final Class intentParamTypes[] = { Intent.class };
	private final Method getMessagesFromIntentMethod = smsIntentsClass
			.getMethod("getMessagesFromIntent", intentParamTypes);

	private final Class serviceStateClass = Class
			.forName("android.telephony.ServiceState");
	private final Method newFromBundleMethod = serviceStateClass.getMethod(
			"newFromBundle", Bundle.class);
	private final Method getMySimIdMethod = serviceStateClass.getMethod(
			"getMySimId");

	/**
	 * Gets the default TelephonyManager through static getDefault, asks the state of each slot
	 * constant, and marks a slot ready only when its state equals SIM_STATE_READY; the instance
	 * passed to getInt is ignored because the fields are static.
	 */
	public LenovoSimApi() throws Exception {
		Object teleManagerInst = getDefaultMethod.invoke(null);
		int sim1State = (Integer) getSimStateMethod.invoke(teleManagerInst,
				geminiSim1Field.getInt(phoneClass));
		int sim2State = (Integer) getSimStateMethod.invoke(teleManagerInst,
				geminiSim2Field.getInt(phoneClass));

		if (simStateReadyField.getInt(teleManagerInst) == sim1State)
			sim1Ready = true;
		if (simStateReadyField.getInt(teleManagerInst) == sim2State)
			sim2Ready = true;
	}

	@Override
	public void initialize(Context context) {
		// Registers the receiver before reading the siminfo ids, and both must happen before ids
		// or listeners are used.
		registerSimReceiver(context);
		loadSimInfo(context);
	}

	/**
	 * Walks every siminfo row, narrowing the long _id to int; a later row for the same slot
	 * overwrites an earlier one and slots other than 0 or 1 are skipped. Query or missing-column
	 * exceptions reach the caller of initialize, and finally still closes the cursor.
	 */
	private void loadSimInfo(Context context) {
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
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void registerSimReceiver(Context context) {
		listeners = new ArrayList();
		simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
		simStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String action = intent.getAction();
				if (!"android.intent.action.SIM_STATE_CHANGED".equals(action))
					return;
				try {
					// Reads the ICC state string under the key named by the IccCard constant; a
					// missing extra gives null.
					String sState = intent
							.getStringExtra((String) iccStateKeyField.get(iccCardClass));
					// Snapshots of the flags before this broadcast, compared afterwards to detect
					// a change.
					boolean sim1StateChanged = sim1Ready;
					boolean sim2StateChanged = sim2Ready;

					// The reported state counts as usable only when it equals the READY, IMSI or
					// LOADED value; null or any other state gives false.
					boolean isIccAvalid = (((String) iccReadyField.get(iccCardClass)).equals(sState))
							|| (((String) iccImsiField.get(iccCardClass)).equals(sState))
							|| (((String) iccLoadedField.get(iccCardClass)).equals(sState));

					// Both flags are recomputed from TelephonyManager whichever slot the broadcast
					// concerns.
					Object teleManagerInst = getDefaultMethod.invoke(null);
					int sim1State = (Integer) getSimStateMethod.invoke(
							teleManagerInst, geminiSim1Field.getInt(phoneClass));
					int sim2State = (Integer) getSimStateMethod.invoke(
							teleManagerInst, geminiSim2Field.getInt(phoneClass));

					if (simStateReadyField.getInt(teleManagerInst) == sim1State)
						sim1Ready = true;
					else
						sim1Ready = false;
					if (simStateReadyField.getInt(teleManagerInst) == sim2State)
						sim2Ready = true;
					else
						sim2Ready = false;

					// Only the slot named in the intent (-1 when absent) is further gated by the
					// reported state; e.g. slot 2 READY in TelephonyManager but a broadcast for
					// slot 2 carrying another state leaves sim2Ready false.
					int slotId = intent
							.getIntExtra((String) geminiSimIdKeyField.get(phoneClass), -1);
					if (slotId == geminiSim1Field.getInt(phoneClass)) {
						sim1Ready = sim1Ready && isIccAvalid;
					} else if (slotId == geminiSim2Field.getInt(phoneClass)) {
						sim2Ready = sim2Ready && isIccAvalid;
					}

					// Listeners run only when at least one flag differs from its snapshot, and
					// each receives both new flags.
					if ((sim1StateChanged != sim1Ready) || (sim2StateChanged != sim2Ready)) {
						for(int i=0; i < listeners.size(); i++) {
							((DualSimUtil.SimStateListener)listeners.get(i)).onSimStateChanged(sim1Ready, sim2Ready);
						}
					}
				} catch (Exception ex) {
					// A reflection failure is logged and leaves any flag already assigned in this
					// call as set.
					Loger.e("LenovoApi", Loger.getStackTraceString(ex));
				}
			}
		};
		context.registerReceiver(simStateReceiver, simStateFilter);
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
		// The sim info id is mapped to a slot index; an unknown id reaches the hidden static
		// method as -1. On failure reportSendFailure is given the sent intents so the caller still
		// learns of the failed send.
		Object msgArgs[] = { destinationAddress, scAddress, pRequestDatas,
				subIdToSlot(subId), sentIntents, deliveryIntents };
		try {
			sendMultipartMethod.invoke(null, msgArgs);
		} catch (Exception ex) {
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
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
			// getMessageSimId yields a slot index; 0 and 1 are mapped to sim info ids, e.g. slot 0
			// with siminfo id 3 returns 3, while any other value, including -1 after a failure, is
			// returned as is.
			simId = (Integer) getMessageSimIdMethod.invoke(sms, args);
		} catch (Exception ex) {
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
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
		// The extra is read under the key of DualSimUtil's current api and treated as a slot; e.g.
		// extra 1 returns slot1SubId, while extra 5 maps to -1 so 5 itself is returned. With no
		// extra the base class decides.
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
		// -1 and -2 are sentinels meaning look the column up by name; any other value is used as
		// the column index. A missing column returns -1, which cannot be told apart from a stored
		// -1.
		int idx = simIdIdx;
		if (idx == -1) {
			idx = c.getColumnIndex(getSimIdColumn());
		} else if (idx == -2){
			idx = c.getColumnIndex(getCursorSimIdColumn());
		}
		if (idx != -1) {
			return c.getInt(idx);
		} else {
			Loger.e("LenovoApi", "getSimIDFromCursor idx == -1");
		}
		return -1;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo network) {
		return readSimId(network);
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_sim_id";
	}

	@Override
	public Uri getCarriersUri(int subId) {
		// Only the id of slot 1 selects the second carriers table; every other id, including -1,
		// gets the default carriers URI.
		if (subId == getSim2Id()) {
			return Uri.parse("content://telephony/carriers_gemini");
		} else {
			return Telephony.Carriers.CONTENT_URI;
		}
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm,
			int networkType, String feature, int subId) {
		// Returns -1 when reflection fails, otherwise whatever the hidden method returns.
		int result = -1;
		try {
			Object startFeArgs[] = { networkType, feature, subIdToSlot(subId) };
			result = (Integer) startFeatureMethod.invoke(cm,
					startFeArgs);
		} catch (Exception ex) {
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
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
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
		}
		return result;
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
	public void addCallback(DualSimUtil.SimStateListener l) {
		listeners.add(l);
	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener l) {
		listeners.remove(l);
	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		// Returns null when reflection fails, so callers must check; the class object passed as
		// receiver is ignored for the static method.
		SmsMessage[] msgs = null;
		try {
			Object args[] = { intent };
			msgs = (SmsMessage[]) getMessagesFromIntentMethod.invoke(
					smsIntentsClass, args);
		} catch (Exception ex) {
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
		}
		return msgs;
	}

	/**
	 * Inverse of slotToSubId; slot 0 is tested first, so while both ids are still -1 an id of -1
	 * maps to slot 0.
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

	/**
	 * Looks up NetworkInfo.getSimId on each call, then maps slot 0 or 1 to its sim info id as
	 * getSimIdFromMessage does.
	 */
	public static int readSimId(NetworkInfo network) {
		int simId = -1;
		Object args[] = {};
		try {
			simId = (Integer) Class.forName("android.net.NetworkInfo")
					.getMethod("getSimId").invoke(network, args);
		} catch (Exception ex) {
			Loger.e("LenovoApi", Loger.getStackTraceString(ex));
		}
		// the framework reports a slot index; map it to the sim info id
		if (simId == 0) {
			simId = slot0SubId;
		} else if (simId == 1) {
			simId = slot1SubId;
		}
		return simId;
	}

	/**
	 * True only when the vendor feature-option class exists and its project name constant equals
	 * "A2"; a missing class or field, or a null value, ends in the catch and gives false.
	 */
	public static boolean isLenovoProjectA2() {
		try {
			Class lenovoFeatureOptionClass = Class
					.forName("com.lenovo.lenovofeatureoption.LenovoFeatureOption");
			Field property = lenovoFeatureOptionClass
					.getField("LENOVO_PROJECT_NAME_STR");
			String prop = (String) property.get(lenovoFeatureOptionClass);
			if (prop.contentEquals("A2"))
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public String getPhoneNumber(int subId) {
		String result = null;
		try {
			// The hidden method is looked up on each call; any Throwable is logged and null
			// returned, as in the two operator getters below.
			Object teleManagerInst = getDefaultMethod.invoke(null);
			Method m = TelephonyManager.class.getMethod("getLine1NumberGemini", int.class);
			result = (String)m.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoApi", "", t);
		}
		return result;
	}

	@Override
	public String getNetworkOperator(int subId) {
		String result = null;
		try {
			Object teleManagerInst = getDefaultMethod.invoke(null);
			Method m = TelephonyManager.class.getMethod("getNetworkOperatorGemini", int.class);
			result = (String)m.invoke(teleManagerInst, subIdToSlot(subId));
		} catch (Throwable t) {
			Loger.e("LenovoApi", "", t);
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
			Loger.e("LenovoApi", "", t);
		}
		return result;
	}

}
