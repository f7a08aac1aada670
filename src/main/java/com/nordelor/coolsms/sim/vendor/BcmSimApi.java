/*
 * Provides dual-SIM SMS and MMS support on builds whose telephony layer takes a SimCardID enum.
 * Reflection reaches per-SIM variants of SmsManager, TelephonyManager and ConnectivityManager.
 * checkAvailable runs init once, which resolves those methods and takes the two SIM ids from the
 * integer values of the enum constants ID_ZERO and ID_ONE. Per-SIM methods either turn a SIM id
 * back into its enum constant or pass the integer straight to the reflected call, and most
 * failures are logged and replaced by a default. Incoming intents carry the SIM as an enum object
 * under the simId extra.
 */
package com.nordelor.coolsms.sim.vendor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class BcmSimApi extends DualSimApi {

	/**
	 * Cached outcome of init, meaningful only once initialized is true.
	 */
	private static boolean available = false;

	/**
	 * Set after the first checkAvailable call whatever its outcome, so init is never retried.
	 */
	private static boolean initialized = false;

	public static boolean isReportable() {
		return reportable;
	}

	/**
	 * Turns true only after every reflective lookup and the SIM_ID column check pass, so only the
	 * final second-slot check can lead to a report.
	 */
	private static boolean reportable = false;

	/**
	 * Enum constants for the two slots, also the arguments passed to the per-SIM getDefault
	 * methods.
	 */
	private static Object zeroSlotEnum;

	private static Object oneSlotEnum;

	private static Method toIntMethod;

	private static Method getSmsManagerMethod;

	private static Method getTelephonyManagerMethod;

	private static Method getMessagesMethod;

	private static Method setMmsDataSimMethod;

	private static Method getNetworkInfoMethod;

	/**
	 * Integer values of ID_ZERO and ID_ONE; these serve as the SIM ids throughout this class.
	 */
	private static int simIdZero;

	private static int simIdOne;

	public BcmSimApi() {

	}

	/**
	 * Each lookup throws if its class or method is absent, which checkAvailable records as
	 * unavailable. toIntMethod must be set before the toInt calls that fill simIdZero and
	 * simIdOne.
	 */
	private static void init(Context context) throws Exception {

		Class simCardIdClass = Class.forName("com.android.internal.telephony.RILConstants$SimCardID");
		toIntMethod = simCardIdClass.getMethod("toInt");
		zeroSlotEnum = Enum.valueOf(simCardIdClass, "ID_ZERO");
		oneSlotEnum = Enum.valueOf(simCardIdClass, "ID_ONE");

		simIdZero = toInt(zeroSlotEnum);
		simIdOne = toInt(oneSlotEnum);

		getSmsManagerMethod = SmsManager.class.getDeclaredMethod("getDefault",
				simCardIdClass);

		Class intentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
		getMessagesMethod = intentsClass.getDeclaredMethod("getMessagesFromIntent", Intent.class);

		setMmsDataSimMethod = ConnectivityManager.class.getDeclaredMethod(
				"setMmsDataSim", int.class);

		getNetworkInfoMethod = ConnectivityManager.class.getDeclaredMethod("getNetworkInfo", int.class, int.class);

		getTelephonyManagerMethod = TelephonyManager.class.getDeclaredMethod("getDefault",
				simCardIdClass);

		// Fails before reportable is set when the SMS store has no queryable SIM_ID column, so
		// such devices produce no report.
		if(!isSmsColumnQueryable(context, "SIM_ID","sim_id"))
			throw new RuntimeException("has not sim id field");

		reportable = true;

		// A null manager for the second slot is taken to mean the device lacks dual-SIM support.
		TelephonyManager telephonyManager = (TelephonyManager) getTelephonyManagerMethod.invoke(null, oneSlotEnum);
		if (telephonyManager == null)
			throw new RuntimeException("not dual sim support");
	}

	/**
	 * Returns the integer value of a SimCardID constant; throws if the object is not one.
	 */
	private static int toInt(Object simCard) throws Exception {
		return (Integer) toIntMethod.invoke(simCard);
	}

	/**
	 * Maps a SIM id to its enum constant; any other id gives null.
	 */
	private Object getSimIdEnum(int simId) {
		if (simId == getSim1Id()) {
			return zeroSlotEnum;
		} else if (simId == getSim2Id()) {
			return oneSlotEnum;
		}
		return null;
	}

	/**
	 * Queries MMS network state for the given SIM through the two-argument getNetworkInfo; any
	 * failure, including a null NetworkInfo, is logged and reported as unavailable.
	 */
	public static boolean isMmsNetworkAvailable(ConnectivityManager connMgr, int simId) {
		boolean avaliable = false;
		try {
			NetworkInfo netInfo = (NetworkInfo) getNetworkInfoMethod.invoke(connMgr, ConnectivityManager.TYPE_MOBILE_MMS, simId);
			avaliable = netInfo.isAvailable();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return avaliable;
	}

	/**
	 * Same as isMmsNetworkAvailable but for the general mobile data network.
	 */
	public static boolean isMobileNetworkAvailable(ConnectivityManager connMgr, int simId) {
		boolean avaliable = false;
		try {
			NetworkInfo netInfo = (NetworkInfo) getNetworkInfoMethod.invoke(connMgr, ConnectivityManager.TYPE_MOBILE, simId);
			avaliable = netInfo.isAvailable();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return avaliable;
	}

	/**
	 * Ids other than the two known SIMs get the application's default TelephonyManager.
	 */
	public TelephonyManager getTelephonyManager(int simId) throws Exception {
		TelephonyManager telephonyManager;
		if(simId == getSim1Id())
			telephonyManager = (TelephonyManager) getTelephonyManagerMethod.invoke(null, zeroSlotEnum);
		else if(simId == getSim2Id())
			telephonyManager = (TelephonyManager) getTelephonyManagerMethod.invoke(null, oneSlotEnum);
		else
			telephonyManager = (TelephonyManager)MmsApp.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager;
	}

	@Override
	public void initialize(Context context) {

	}

	@Override
	public String getSimExtraKey() {
		return "simId";
	}

	@Override
	public SmsManager getSmsManager(Context context, int simId) {
		// Any reflective failure or a null result falls back to SmsManager.getDefault(), so
		// callers always receive a manager.
		SmsManager manager = null;
		try {
			manager = (SmsManager) getSmsManagerMethod.invoke(null, getSimIdEnum(simId));
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}

		if (manager == null) {
			manager = SmsManager.getDefault();
		}
		return manager;
	}

	@Override
	public void sendMultipartText(Context context, SmsManager smsm, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
		// simId is not used; the SIM is whichever one smsm is bound to, such as a manager from
		// getSmsManager.
		smsm.sendMultipartTextMessage(destinationAddress,
				scAddress, parts, sentIntents, deliveryIntents);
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
		return simIdZero;
	}

	@Override
	public int getSim2Id() {
		return simIdOne;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
		// The simId extra is the enum object itself, converted through toInt; a missing bundle or
		// extra, or an object toInt cannot convert, yields -1.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Object simId = bundle.get("simId");
			if (simId != null) {
				try {
					return toInt(simId);
				} catch (Throwable e) {
					Loger.e("BCMApi", "", e);
				}
			}
		}
		return -1;
	}

	@Override
	public int getSimIdFromPdu(GenericPdu pdu, Intent intent) {
		// Same extraction as getSimIdFromMessage, applied to MMS intents; the pdu is not read.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Object simId = bundle.get("simId");
			if (simId != null) {
				try {
					return toInt(simId);
				} catch (Throwable e) {
					Loger.e("BCMApi", "", e);
				}
			}
		}
		return -1;
	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] messages;
		try {
			// Uses the reflected platform getMessagesFromIntent and falls back to the superclass
			// parsing if the call fails.
			messages = (SmsMessage[]) getMessagesMethod.invoke(null, intent);
		} catch (Exception e) {
			Loger.e("BCMApi", "", e);
			messages = super.getMessagesFromIntent(intent);
		}
		return messages;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo ni) {
		// SIM 1 wins when both its mobile and MMS networks are available, otherwise SIM 2 under
		// the same test; -1 when neither qualifies. ni is not consulted.
		int activeSimId = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (isMobileNetworkAvailable(connMgr, getSim1Id()) && isMmsNetworkAvailable(connMgr, getSim1Id())) {
			activeSimId = getSim1Id();
		} else if (isMobileNetworkAvailable(connMgr, getSim2Id()) && isMmsNetworkAvailable(connMgr, getSim2Id())) {
			activeSimId = getSim2Id();
		}
		return activeSimId;
	}

	@Override
	public String getSmsSimIdColumn() {
		// Differs from the other column getters here, which all return sim_id.
		return "sim_id2";
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager manager,
	                                    int networkType, String feature, int simId) {
		try {
			// Selects the SIM for MMS data before the feature starts; if that selection fails it
			// is logged and the feature is started anyway.
			setMmsDataSimMethod.invoke(manager, simId);
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return manager.startUsingNetworkFeature(networkType, feature);
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager manager,
	                                   int networkType, String feature, int simId) {
		// simId is ignored; the feature is stopped without any SIM selection.
		return manager.stopUsingNetworkFeature(networkType, feature);
	}

	@Override
	public boolean isSim1Active() {
		TelephonyManager telephonyManager;
		try {
			// The slot counts as active when its TelephonyManager reports an ICC card; if the
			// query fails the slot is assumed active.
			telephonyManager = (TelephonyManager) getTelephonyManagerMethod.invoke(null, zeroSlotEnum);
			return telephonyManager.hasIccCard();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return true;
	}

	@Override
	public boolean isSim2Active() {
		TelephonyManager telephonyManager;
		try {
			telephonyManager = (TelephonyManager) getTelephonyManagerMethod.invoke(null, oneSlotEnum);
			return telephonyManager.hasIccCard();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return true;
	}

	@Override
	public void addCallback(DualSimUtil.SimStateListener callback) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener callback) {

	}

	@Override
	public String getPhoneNumber(int simId) {
		String number = null;
		try {
			number = getTelephonyManager(simId).getLine1Number();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return number;
	}

	@Override
	public String getNetworkOperator(int simId) {
		String oper = null;
		try {
			oper = getTelephonyManager(simId).getNetworkOperator();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return oper;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		String operName = null;
		try {
			operName = getTelephonyManager(simId).getNetworkOperatorName();
		} catch (Throwable e) {
			Loger.e("BCMApi", "", e);
		}
		return operName;
	}

	public static synchronized boolean checkAvailable(Context context) {
		// Returns the cached result after the first call; synchronized so concurrent callers
		// cannot run init twice.
		if(initialized)
			return available;
		try {
			init(context);
			available = true;
		}
		catch (Throwable e) {
			available = false;
			try {
				if(reportable) {
					// Newlines in the stack trace become <br> so the trace fits in one report
					// field; errors while reporting are swallowed.
					String err = ",detail:" + Log.getStackTraceString(e).replace("\n","<br>");
					StatsReporter.report("Dualsim_exc_bcm", "board:" + Build.BOARD
							                                        + ",model:" + Build.MODEL
							                                        + "," + StatsReporter.getSimInfo()
							                                        + err);
				}
			}
			catch (Throwable ignore) {

			}
		}
		initialized = true;
		return available;
	}
}
