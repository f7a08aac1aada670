/*
 * Adds dual-SIM support on devices that expose miui.telephony classes. Every SubscriptionManager,
 * TelephonyManager and SmsManager method it needs is looked up once by reflection in initApi,
 * which isAvailable runs a single time and caches. That lookup also records the subscription ids
 * in slots 0 and 1 into static fields, and helper methods translate between those ids and slot
 * indices. Sending SMS goes through the SmsManager of the SIM's slot, falling back to temporarily
 * switching the default SMS subscription. Network-feature calls switch the default data slot and
 * later restore it. Every field except the TelephonyManager cache is static and shared, and the
 * reflected Method fields stay null until isAvailable has returned true, so instance methods
 * depend on that call.
 */
package com.nordelor.coolsms.sim.dualsim;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class DualSimHelper extends DualSimApi {
	/**
	 * Set once by isAvailable whatever the outcome, so a failed initialisation is never retried
	 * and initSucceeded is returned from then on.
	 */
	private static boolean initialized = false;
	private static boolean initSucceeded = false;
	private static Context appContext;
	/**
	 * Becomes true only after the SmsManager and SmsMessage lookups succeed, so isAvailable
	 * reports a failure only when it happens past that point.
	 */
	private static boolean logEnabled = false;
	public static String TAG = "RedMiOneSApi";

	public static Class smsManagerClass = null;
	public static Class subscriptionManagerClass = null;
	public static Class telephonyManagerClass = null;
	public static Class connectivityManagerClass = null;
	public static Class smsMessageClass = null;
	public static Class subscriptionInfoClass = null;

	public static Method smsManagerGetDefaultMethod = null;
	public static Method sendMultipartMethod = null;
	public static Method unusedSubscriptionMethod = null;
	public static Method smsGetSubIdMethod = null;
	public static Method subManagerGetDefaultMethod = null;
	public static Method getSubscriptionIdMethod = null;
	public static Method getPhoneIdMethod = null;
	public static Method getSlotIdMethod = null;
	public static Method getActiveSubInfoListMethod = null;
	public static Method getSubInfoForSlotMethod = null;
	public static Method getDefaultSmsSubIdMethod = null;
	public static Method setDefaultSmsSubIdMethod = null;
	public static Method unusedSubscriptionMethod2 = null;
	public static Class smsIntentsClass;
	public static Method getMessagesMethod;

	private static Method setDataSlotMethod;
	private static Method getDataSlotMethod;
	/**
	 * -1 means there is nothing to restore; otherwise it holds the subscription id that data was
	 * on before startUsingNetworkFeature switched it.
	 */
	private static int savedDataSlot = -1;

	/**
	 * Each id and slot stays -1 until initApi finds a subscription in that slot; subscriptionIdN
	 * and googleSubIdN always receive the same value.
	 */
	private static int slotIdFirst = -1;
	private static int slotIdSecond = -1;
	private static int subscriptionId0 = -1;
	private static int subscriptionId1 = -1;
	private static int googleSubId0 = -1;
	private static int googleSubId1 = -1;

	private static String simIdKey;
	private static String pendingSimIdKey;

	private static Method telephonyGetDefaultMethod;
	private static Method hasIccCardMethod;
	private static Method getSimStateMethod;
	/**
	 * The only SIM state value isSim1Active and isSim2Active treat as active.
	 */
	private static int readySimState = 5;
	private static Method getLine1NumberMethod;
	private static Method getNetworkOperatorMethod;
	private static Method getNetworkOperatorNameMethod;
	int unusedCounter = 0;

	/**
	 * Stores the application context when there is one. Any missing class or method throws out of
	 * this method before the try block, and isAvailable records that as unavailable; failures
	 * while reading the slot subscriptions are only printed and leave the ids at -1.
	 */
	protected static void initApi(Context context) throws Exception {
		if (context.getApplicationContext() != null) {
			appContext = context.getApplicationContext();
		} else {
			appContext = context;
		}
		logEnabled = false;

		if (!isDualSimSupported()) {
			throw new RuntimeException("RedMiOneSApi dual sim not support");
		}

		smsManagerClass = Class.forName("android.telephony.SmsManager");
		subscriptionManagerClass = Class.forName("miui.telephony.SubscriptionManager");
		telephonyManagerClass = Class.forName("miui.telephony.TelephonyManager");
		connectivityManagerClass = ConnectivityManager.class;
		smsMessageClass = SmsMessage.class;
		subscriptionInfoClass = Class.forName("miui.telephony.SubscriptionInfo");

		// The int overload is later invoked with a slot index to get that slot's SmsManager.
		smsManagerGetDefaultMethod = smsManagerClass.getDeclaredMethod("getDefault", int.class);
		sendMultipartMethod = smsManagerClass.getDeclaredMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class);
		smsGetSubIdMethod = smsMessageClass.getDeclaredMethod("getSubId");
		logEnabled = true;
		subManagerGetDefaultMethod = subscriptionManagerClass.getDeclaredMethod("getDefault");

		getDefaultSmsSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultSmsSubscriptionId");
		setDefaultSmsSubIdMethod = subscriptionManagerClass.getDeclaredMethod("setDefaultSmsSubscriptionId", int.class);
		getSubInfoForSlotMethod = subscriptionManagerClass.getDeclaredMethod("getSubscriptionInfoForSlot", int.class);
		getSubscriptionIdMethod = subscriptionInfoClass.getDeclaredMethod("getSubscriptionId");
		getPhoneIdMethod = subscriptionInfoClass.getDeclaredMethod("getPhoneId");
		getSlotIdMethod = subscriptionInfoClass.getDeclaredMethod("getSlotId");
		getActiveSubInfoListMethod = subscriptionManagerClass.getDeclaredMethod("getActiveSubscriptionInfoList");
		setDataSlotMethod = subscriptionManagerClass.getDeclaredMethod("setDefaultDataSlotId", int.class);
		getDataSlotMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultDataSlotId");

		smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
		// getMethod rather than getDeclaredMethod, so a public method declared on a superclass is
		// found too.
		getMessagesMethod = smsIntentsClass.getMethod("getMessagesFromIntent", Intent.class);

		telephonyGetDefaultMethod = telephonyManagerClass.getDeclaredMethod("getDefault");
		hasIccCardMethod = telephonyManagerClass.getDeclaredMethod("hasIccCard", int.class);
		getSimStateMethod = telephonyManagerClass.getDeclaredMethod("getSimStateForSlot", int.class);
		getLine1NumberMethod = telephonyManagerClass.getDeclaredMethod("getLine1NumberForSlot", int.class);
		getNetworkOperatorMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperatorForSlot", int.class);
		getNetworkOperatorNameMethod = telephonyManagerClass.getDeclaredMethod("getNetworkOperatorNameForSlot", int.class);

		simIdKey = "sim_id";
		pendingSimIdKey = "pending_sim_id";

		// Queries slots 0 and 1 in turn; a slot with no subscription info keeps its -1 ids, and
		// the other slot is still filled in.
		try {
			Object subscriptionManager = subManagerGetDefaultMethod.invoke(null);
			Object subscriptionInfo
					= getSubInfoForSlotMethod.invoke(subscriptionManager, 0);
			if (subscriptionInfo != null) {
				Object subId = getSubscriptionIdMethod.invoke(subscriptionInfo);
				if (subId != null) {
					subscriptionId0 = (Integer) subId;
					googleSubId0 = subscriptionId0;
					slotIdFirst = 0;
				}
			}
			subscriptionInfo = getSubInfoForSlotMethod.invoke(subscriptionManager, 1);
			if (subscriptionInfo != null) {
				Object subId = getSubscriptionIdMethod.invoke(subscriptionInfo);
				if (subId != null) {
					subscriptionId1 = (Integer) subId;
					googleSubId1 = subscriptionId1;
					slotIdSecond = 1;
				}
			}
			// A diagnostic report of the resolved ids, sent on every initialisation that reaches
			// this point.
			StatsReporter.report("Dualsim_error_google_51", "board:" + Build.BOARD + ";model:" + Build.MODEL + ";"
					+ StatsReporter.getEnvInfo() + "GsubIds:" + googleSubId0 + "," + googleSubId1 + ";phoneIds:" + subscriptionId0 + "," + subscriptionId1 + ";slotIds:" + slotIdFirst + "," + slotIdSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(Context context) {

	}

	private static boolean isDualSimSupported() {
		return DualSimUtil.isDualSimAvailable();
	}

	private Object telephonyManagerInstance = null;

	/**
	 * Resolved lazily and cached per instance; every per-slot query goes through it.
	 */
	private Object getTelephonyManager() throws Exception {
		if (telephonyManagerInstance == null) {
			telephonyManagerInstance = telephonyGetDefaultMethod.invoke(null);
		}
		return telephonyManagerInstance;
	}

	/**
	 * With subscription 3 in slot 0 and 4 in slot 1, 4 maps to 1 and any unknown id such as 9 maps
	 * to slot 0; the four mappings below share this rule of falling back to the first SIM.
	 */
	protected int googleSubIdToSlot(int subId) {
		if (subId == googleSubId0) {
			return slotIdFirst;
		}
		if (subId == googleSubId1) {
			return slotIdSecond;
		}
		return slotIdFirst;
	}

	protected int phoneIdToGoogleSubId(int subId) {
		if (subId == subscriptionId0) {
			return googleSubId0;
		}
		if (subId == subscriptionId1) {
			return googleSubId1;
		}
		return googleSubId0;
	}

	protected int phoneIdToSlot(int subId) {
		if (subId == subscriptionId0) {
			return slotIdFirst;
		}
		if (subId == subscriptionId1) {
			return slotIdSecond;
		}
		return slotIdFirst;
	}

	protected int slotToGoogleSubId(int slotId) {
		if (slotId == slotIdFirst) {
			return googleSubId0;
		}
		if (slotId == slotIdSecond) {
			return googleSubId1;
		}
		return googleSubId0;
	}

	protected int slotToPhoneId(int slotId) {
		if (slotId == slotIdFirst) {
			return subscriptionId0;
		}
		if (slotId == slotIdSecond) {
			return subscriptionId1;
		}
		return subscriptionId0;
	}

	@Override
	public String getSimExtraKey() {
		return "slot_id";
	}

	/**
	 * Sends through the SmsManager of the slot that belongs to the given phone id; if that fails,
	 * falls back to temporarily switching the default SMS subscription.
	 */
	@Override
	public void sendMultipartText(
			Context context,
			SmsManager smsManager,
			String desAddress,
			String serviceCenter,
			ArrayList messages,
			ArrayList sentIntents,
			ArrayList deliveryIntents,
			int smsSub) {
		// Despite its name, phoneId holds a slot index, which selects the SmsManager.
		int phoneId = phoneIdToSlot(smsSub);
		try {
			Object defSmsManager = smsManagerGetDefaultMethod.invoke(null, phoneId);
			sendMultipartMethod.invoke(defSmsManager, desAddress, serviceCenter, messages, sentIntents, deliveryIntents);
		} catch (Exception e) {
			e.printStackTrace();
			String detail = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
			StatsReporter.report("Dualsim_exc_google51_send_de", "simId:" + smsSub + ", slotId:" + phoneId + ",board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getEnvInfo()
					+ detail);
			// These two values are used only in the report of a second failure.
			int subId = phoneIdToGoogleSubId(smsSub);
			int defaultSubId = getDefaultSmsSubId();
			try {
				sendMultipartWithSubId(context, smsManager, desAddress, serviceCenter, messages, sentIntents, deliveryIntents, smsSub);
			} catch (Exception e2) {
				Loger.e(TAG, "", e2);
				detail = ",detail:" + Log.getStackTraceString(e2).replace("\n", "<br>");
				StatsReporter.report("Dualsim_exc_google51_send", "simId:" + smsSub + ", curSubId:" + subId + ", defaultSubId:" + defaultSubId + ",board:" + Build.BOARD + ",model:" + Build
						.MODEL + "," + StatsReporter.getEnvInfo() + detail);
				throw new RuntimeException(e2);
			}
		}
	}

	public void sendMultipartWithSubId(Context context,
									   SmsManager smsManager, String desAddress, String serviceCenter,
									   ArrayList messages, ArrayList sentIntents,
									   ArrayList deliveryIntents, int smsSub) {
		// Because each subscriptionIdN equals its googleSubIdN, a known smsSub maps to itself; an
		// unknown one maps to the first SIM.
		int curSubId = phoneIdToGoogleSubId(smsSub);
		int defaultSubId = getDefaultSmsSubId();
		if (curSubId == defaultSubId) {
			smsManager.sendMultipartTextMessage(desAddress, serviceCenter, messages, sentIntents, deliveryIntents);

		} else {
			// Switch the default SMS subscription, send, then restore it. The switch is tried for
			// at most 15 polls, 3 seconds; if it has not taken by then, the send fails.
			int polls = 0;
			do {
				setDefaultSmsSubId(curSubId);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			} while (getDefaultSmsSubId() != curSubId && ++polls < 15);
			try {
				// A fresh read decides whether the switch took. The finally block restores the
				// previous default whether the send succeeded, threw, or was never attempted.
				if (getDefaultSmsSubId() != curSubId) {
					throw new IllegalStateException("default SMS subscription not switched to " + curSubId);
				}
				smsManager.sendMultipartTextMessage(desAddress, serviceCenter, messages, sentIntents, deliveryIntents);
			} finally {
				setDefaultSmsSubId(defaultSubId);
			}
		}
	}

	/**
	 * All three column getters return the same sim_id key that initApi sets.
	 */
	@Override
	public String getSubIdColumn() {
		return simIdKey;
	}

	@Override
	public String getSimIdColumn() {
		return simIdKey;
	}

	@Override
	public String getCursorSimIdColumn() {
		return simIdKey;
	}

	@Override
	public int getSim1Id() {
		return subscriptionId0;
	}

	@Override
	public int getSim2Id() {
		return subscriptionId1;
	}

	/**
	 * Returns null when the reflective call fails, including when the returned array is not an
	 * SmsMessage[] and the cast throws.
	 */
	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		try {
			Object[] messages = (Object[]) getMessagesMethod.invoke(null, intent);
			return (SmsMessage[]) messages;
		} catch (Exception e) {
			Loger.e(TAG, "", e);
		}

		return null;
	}

	/**
	 * Returns null when the getDefault call fails; the exception is only printed.
	 */
	private static Object getSubManagerInstance(Context context) {
		Object instance = null;
		try {
			instance = subManagerGetDefaultMethod.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	private Object getSubManagerInstanceFromApp() {
		return getSubManagerInstance(appContext);
	}

	/**
	 * The method is invoked without an instance, as a static method. A failure yields 0, which the
	 * mapping helpers send to the first SIM unless 0 is itself a known id.
	 */
	protected int getDefaultSmsSubId() {
		try {
			return ((Integer) getDefaultSmsSubIdMethod.invoke(null)).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Failures are only printed. The polling in sendMultipartWithSubId is what detects a switch
	 * that did not take effect.
	 */
	protected void setDefaultSmsSubId(int subId) {
		try {
			setDefaultSmsSubIdMethod.invoke(getSubManagerInstanceFromApp(), subId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
		// Without a slot_id extra, the slot of the default SMS subscription is used. Any
		// value matching neither known slot resolves to the first SIM.
		return slotToPhoneId(intent.getIntExtra("slot_id", phoneIdToSlot(getDefaultSmsSubId())));
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
		// Always reports the first SIM id as 0, whatever network is given.
		return 0;
	}

	@Override
	public String getSmsSimIdColumn() {
		return pendingSimIdKey;
	}

	/**
	 * Takes a subscription id and converts it to a slot; getDefaultDataSlot converts the other
	 * way, so callers deal only in subscription ids.
	 */
	private void setDefaultDataSlot(int gsubId) {
		try {
			setDataSlotMethod.invoke(getSubManagerInstanceFromApp(), googleSubIdToSlot(gsubId));
		} catch (Throwable e) {
			Loger.e(TAG, "", e);
		}
	}

	/**
	 * Returns -1 if the reflective call fails.
	 */
	private int getDefaultDataSlot() {
		try {
			int dataSlot = (Integer) getDataSlotMethod.invoke(getSubManagerInstanceFromApp());
			return slotToGoogleSubId(dataSlot);
		} catch (Throwable e) {
			Loger.e(TAG, "", e);
		}
		return -1;
	}

	@Override
	public int getSimIdFromPdu(GenericPdu mmsPdu, Intent intent) {
		// Resolves the SIM the same way getSimIdFromMessage does.
		return slotToPhoneId(intent.getIntExtra("slot_id", phoneIdToSlot(getDefaultSmsSubId())));
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager manager, int networkType, String feature, int simId) {
		Loger.i(TAG, "startUsingNetworkFeature simId=" + simId);
		// With data on subscription 3 and simId 4, the data slot is switched to the slot of 4 and
		// savedDataSlot becomes 3; no switch and nothing saved when simId is -1 or data is already
		// there.
		if (simId != -1) {
			int oldDataSlot = getDefaultDataSlot();
			int subId = phoneIdToGoogleSubId(simId);
			if (oldDataSlot != subId) {
				setDefaultDataSlot(subId);
				savedDataSlot = oldDataSlot;
			}
		}
		return manager.startUsingNetworkFeature(networkType, feature);
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager manager, int networkType, String feature, int simId) {
		// The feature is released first; the data slot is then put back only if something was
		// saved and it differs from the current one, and the saved value is cleared after
		// restoring.
		int i = manager.stopUsingNetworkFeature(networkType, feature);
		if (savedDataSlot != -1 && getDefaultDataSlot() != savedDataSlot) {
			setDefaultDataSlot(savedDataSlot);
			savedDataSlot = -1;
		}
		return i;
	}

	@Override
	public boolean isSim1Active() {
		// Both queries go through phoneIdToSlot, so an unknown id checks the first SIM's slot.
		boolean hasIccCard = hasIccCard(getSim1Id());
		int sim_state = getSimState(getSim1Id());
		return hasIccCard && sim_state == readySimState;
	}

	@Override
	public boolean isSim2Active() {
		boolean hasIccCard = hasIccCard(getSim2Id());
		int sim_state = getSimState(getSim2Id());
		return hasIccCard && sim_state == readySimState;
	}

	@Override
	public void addCallback(DualSimUtil.SimStateListener listener) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener listener) {

	}

	@Override
	public String getPhoneNumber(int googleSubId) {
		// Maps the id through phoneIdToSlot and returns an empty string on any failure; the two
		// operator getters below work the same way.
		try {
			int slotId = phoneIdToSlot(googleSubId);
			return (String) getLine1NumberMethod.invoke(getTelephonyManager(), slotId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	@Override
	public String getNetworkOperator(int googleSubId) {
		try {
			int slotId = phoneIdToSlot(googleSubId);
			return (String) getNetworkOperatorMethod.invoke(getTelephonyManager(), slotId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	@Override
	public String getNetworkOperatorName(int googleSubId) {
		try {
			int slotId = phoneIdToSlot(googleSubId);
			return (String) getNetworkOperatorNameMethod.invoke(getTelephonyManager(), slotId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns 0 when the call fails or yields null; isSim1Active and isSim2Active compare this
	 * result against readySimState.
	 */
	public int getSimState(int gsubId) {
		try {
			int slotId = phoneIdToSlot(gsubId);
			Object state = getSimStateMethod.invoke(getTelephonyManager(), slotId);
			if (state != null) {
				return ((Integer) state).intValue();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns false when the call fails or yields null, so an unreadable card counts as absent.
	 */
	private boolean hasIccCard(int gsubId) {
		try {
			int slotId = phoneIdToSlot(gsubId);
			Boolean has = (Boolean) hasIccCardMethod.invoke(getTelephonyManager(), slotId);
			if (has != null) {
				return has;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Synchronized so that concurrent first calls run initApi only once. A failure report is sent
	 * only when logEnabled is set, and any error while reporting is ignored so the result is still
	 * cached.
	 */
	public static synchronized boolean isAvailable(Context context) {
		if (initialized) {
			return initSucceeded;
		} else {
			try {
				initApi(context);
				initSucceeded = true;
			} catch (Throwable t) {
				initSucceeded = false;
				try {
					if (logEnabled) {
						String detail = ",detail:" + Log.getStackTraceString(t).replace("\n", "<br>");
						StatsReporter.report("Dualsim_exc_google51", "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getEnvInfo()
								+ detail);
					}
				} catch (Throwable t2) {

				}
			}
			initialized = true;
			return initSucceeded;
		}
	}

}
