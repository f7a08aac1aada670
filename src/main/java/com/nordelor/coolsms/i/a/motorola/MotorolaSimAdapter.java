/*
 * Drives a two-slot device where slot id 2 is the CDMA side and slot id 1 is the GSM side. The
 * platform TelephonyManager and SmsManager serve the CDMA side, while secondary telephony classes
 * found by reflection serve the GSM side. The constructor resolves the reflected handles and
 * throws if any is missing. initialize computes the cdmaActive and gsmActive flags through
 * updateSimState and registers a receiver that recomputes them on each SIM state broadcast.
 * Listeners are notified only when a flag changes, and sending, MMS network features and phone
 * queries all route by comparing the slot id with getSim1Id and getSim2Id.
 */
package com.nordelor.coolsms.i.a.motorola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.sim.DualSimUtil.SimStateListener;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MotorolaSimAdapter extends DualSimApi {
	private boolean cdmaActive = false;
	private boolean gsmActive = false;
	private ArrayList listeners;
	private IntentFilter simStateFilter;
	private BroadcastReceiver simStateReceiver;

	private Class[] sendParamTypes;
	private final Method sendMethod;
	private final Class[] noParamTypes;
	private Object secondaryManager;
	private final Class secondaryManagerClass;
	private final Method getSimStateMethod;
	private final Field simStateReadyField;

	private final Constructor smsMessageConstructor;
	
	

	/**
	 * Construction also works as a capability check: each Class.forName, getMethod and getField
	 * throws when the secondary classes are absent. The hidden SmsMessage constructor taking the
	 * internal base type is made accessible here.
	 */
	public MotorolaSimAdapter() throws Exception {

		Class<?> secondaryManager = Class
				.forName("com.motorola.telephony.SecondarySmsManager");
		sendParamTypes = new Class[] { String.class, String.class,
				ArrayList.class, ArrayList.class, ArrayList.class };
		this.sendMethod = secondaryManager.getMethod(
				"sendMultipartTextMessage", sendParamTypes);

		noParamTypes = new Class[] {};

		Method getMethod = secondaryManager.getMethod("getDefault",
				noParamTypes);
		// The default secondary SMS manager is fetched once and reused by every GSM send.
		this.secondaryManager = getMethod.invoke(null);

		secondaryManagerClass = Class
				.forName("com.motorola.telephony.SecondaryTelephonyManager");
		getSimStateMethod = secondaryManagerClass.getMethod("getSimState");
		simStateReadyField = secondaryManagerClass.getField("SIM_STATE_READY");

		Class<?> smsMessageClass = Class.forName("android.telephony.SmsMessage");
		Class<?> smsMessageBase = Class	.forName("com.android.internal.telephony.SmsMessageBase");
		smsMessageConstructor = smsMessageClass.getDeclaredConstructor(smsMessageBase);
		smsMessageConstructor.setAccessible(true);
	}

	/**
	 * When the primary SIM is ready, a GPRS or EDGE network type sets gsmActive and skips the
	 * secondary probe, leaving cdmaActive at its previous value. Any other type, for example CDMA,
	 * sets cdmaActive.
	 */
	private void updateSimState(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = manager.getNetworkType();
		boolean primaryGsm = false;
		if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {

			switch (type) {
                case TelephonyManager.NETWORK_TYPE_GPRS /* 1 */ :
                case TelephonyManager.NETWORK_TYPE_EDGE /* 2 */ :
                    gsmActive = primaryGsm = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA /* 4 */ :
                    cdmaActive = true;
                    break;
                default:
                    cdmaActive = true;
			}

		} else {
			// A primary SIM that is not ready clears only the CDMA flag; the probe below then
			// decides the GSM flag.
			cdmaActive = false;
		}

		// The secondary "phone2" service is probed unless the primary network type reported GSM.
		// If the probe throws, gsmActive keeps its previous value.
		if (!primaryGsm) {
			Object tm = context.getSystemService("phone2");

			try {
				Object rt = getSimStateMethod.invoke(tm);
				
				
				if (((Integer) rt).intValue() == simStateReadyField.getInt(tm)) {
					gsmActive = true;
				} else {
					gsmActive = false;
				}
			} catch (Exception e) {
				Loger.e("MtkApi", Loger.getStackTraceString(e));
			}

		}
	}

	/**
	 * Order matters: registerSimStateReceiver also creates the listener list, so addCallback and
	 * removeCallback must not run before initialize.
	 */
	@Override
	public void initialize(Context context) {
		// check and get sim state
		updateSimState(context);
		// register receiver to capture new sim state
		registerSimStateReceiver(context);
	}

	private void registerSimStateReceiver(Context context) {
		listeners = new ArrayList();
		simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
		simStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The previous flags are captured before recomputing so listeners fire only on an
				// actual change, receiving the new CDMA and GSM states in that order.
				if ("android.intent.action.SIM_STATE_CHANGED".equals(intent
						.getAction())) {
					try {
						boolean prevCdmaState = cdmaActive;
						boolean prevGsmState = gsmActive;
						updateSimState(context);
						if ((prevCdmaState != cdmaActive)
								|| (prevGsmState != gsmActive)) {
							for (int i = 0; i < listeners.size(); i++) {
								((SimStateListener) listeners.get(i))
										.onSimStateChanged(cdmaActive,
												gsmActive);
							}
						}
					} catch (Exception e) {
						Loger.e("MtkApi", Loger.getStackTraceString(e));
					}

				}
			}
		};

		context.registerReceiver(simStateReceiver, simStateFilter);
	}

	@Override
	public String getSimExtraKey() {
		return "mode";
	}

	@Override
	public void sendMultipartText(Context context, SmsManager smsManager,
			String desAddr, String scAddr, ArrayList msgs,
			ArrayList sendIntent,
			ArrayList dvrIntent, int subscription) {

		// The platform SmsManager handles the CDMA slot, and any slot id when only GSM is active.
		// Otherwise slot 1 goes through the secondary manager, and an id matching neither slot
		// sends nothing.
		if (isCdmaSlot(subscription) || !cdmaActive && gsmActive) {
			// use normal interface
			smsManager.sendMultipartTextMessage(desAddr, scAddr, msgs,
					sendIntent, dvrIntent);
		} else if (isGsmSlot(subscription)) {
			// Argument order matches the platform send, with no subscription parameter.
			Object[] args = { desAddr, scAddr, msgs, sendIntent, dvrIntent };
			try {
				// A failed secondary send is logged and reported through the sent intents, not
				// rethrown to the caller.
				sendMethod.invoke(secondaryManager, args);
				// send success
			} catch (Exception e) {
				Loger.e("MtkApi", Loger.getStackTraceString(e));
				reportSendFailure(sendIntent);
			}
		}
	}

	@Override
	public String getSubIdColumn() {
		return "mode";
	}

	@Override
	public String getSimIdColumn() {
		return "mode";
	}

	@Override
	public String getCursorSimIdColumn() {
		return "mode";
	}

	@Override
	public int getSim1Id() {
		return 2; // should be CDMA
	}

	private boolean isCdmaSlot(int id) {
		return id == getSim1Id();
	}

	private boolean isGsmSlot(int id) {
		return id == getSim2Id();
	}

	@Override
	public int getSim2Id() {
		return 1; // should be GSM
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent fullIntent) {
		// The slot of an incoming message is not determined; every message yields -1.
		return -1;
	}

	@Override
	public int getSimIdFromCursor(Cursor cursor, int idx) {
		// idx -1 and -2 ask for a lookup by name of the sim id column or the cursor sim id column,
		// and both are "mode". For example, idx -1 on a cursor lacking "mode" gets -1 from
		// getColumnIndex and returns a logged -1.
		int simID = 0;
		if (idx == -1) {
			idx = cursor.getColumnIndex(getSimIdColumn());
		} else if (idx == -2) {
			idx = cursor.getColumnIndex(getCursorSimIdColumn());
		}

		if (idx != -1) {
			simID = cursor.getInt(idx);
		} else {
			simID = -1;
			Loger.e("MtkApi", "getSimIDFromCursor idx == -1");
		}
		return simID;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
		// Every network is attributed to slot 1, the GSM id.
		return 1;
	}

	@Override
	public String getSmsSimIdColumn() {
		return null;
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm,
			int networkType, String feature, int sim) {
		// The slot id replaces the caller's feature string with the matching MMS feature name; ids
		// other than 2 and 1 keep the caller's feature.
		if (isCdmaSlot(sim)) {
			feature = "enableMMS-CDMA";
		} else if (sim == getSim2Id()) {
			feature = "enableMMS-GSM";
		}
		return cm.startUsingNetworkFeature(networkType, feature);
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager cm,
			int networkType, String feature, int sim) {
		if (isCdmaSlot(sim)) {
			feature = "enableMMS-CDMA";
		} else if (sim == getSim2Id()) {
			feature = "enableMMS-GSM";
		}
		return cm.stopUsingNetworkFeature(networkType, feature);
	}

	@Override
	public boolean isSim1Active() {
		return cdmaActive;
	}

	@Override
	public boolean isSim2Active() {
		return gsmActive;
	}

	@Override
	public void addCallback(SimStateListener listener) {
		// Listeners added here are called from the receiver's onReceive on each flag change.
		listeners.add(listener);
	}

	@Override
	public void removeCallback(SimStateListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] msgs = null;
		try {
			// Parsing is delegated to DraftStore; on failure the error is logged and null is
			// returned.
			msgs = DraftStore.getMessagesFromIntent(intent);
		} catch (Exception ex) {
			Loger.e("MtkApi", Loger.getStackTraceString(ex));
			ex.printStackTrace();
		}
		return msgs;
	}


	public static boolean isMotorolaDevice() {
		return isMotorolaXt800Model();
	}

	/**
	 * Matches three model strings case-insensitively; a null model returns false.
	 */
	public static boolean isMotorolaXt800Model() {
		String model = android.os.Build.MODEL;
		if (model != null) {
			if (model.equalsIgnoreCase("XT800")) {
				return true;
			}
 			else if (model.equalsIgnoreCase("XT800+")) {
				return true;
			}
			else if (model.equalsIgnoreCase("XT806")) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public String getPhoneNumber(int simId) {
		try {
			Class<?> tmClass = null;
			Object tmInstance = null;
			
			// Any id other than getSim1Id, not only slot 1, is answered by the secondary telephony
			// service looked up as "phone2"; slot 2 uses the platform TelephonyManager. Errors are
			// logged and yield null.
			if (simId != this.getSim1Id()) {
				tmClass = Class
						.forName("com.motorola.telephony.SecondaryTelephonyManager");
				tmInstance = MmsApp.getApplication().getSystemService("phone2");
			} else {
				tmClass = TelephonyManager.class;
				tmInstance = MmsApp.getApplication().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			Method method = tmClass.getMethod("getLine1Number");
			return (String) method.invoke(tmInstance);
		} catch (Throwable ex) {
			Loger.e("MtkApi", "", ex);
		}
		return null;
	}

	@Override
	public String getNetworkOperator(int simId) {
		try {
			Class<?> tmClass = null;
			Object tmInstance = null;

			// Same slot routing as getPhoneNumber, so unknown ids also reach the secondary
			// service.
			if (simId != this.getSim1Id()) {
				tmClass = Class
						.forName("com.motorola.telephony.SecondaryTelephonyManager");
				tmInstance = MmsApp.getApplication().getSystemService("phone2");
			} else {
				tmClass = TelephonyManager.class;
				tmInstance = MmsApp.getApplication().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			Method method = tmClass.getMethod("getNetworkOperator");
			return (String) method.invoke(tmInstance);
		} catch (Throwable ex) {
			Loger.e("MtkApi", "", ex);
		}
		return null;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		try {
			Class<?> tmClass = null;
			Object tmInstance = null;

			if (simId != this.getSim1Id()) {
				tmClass = Class
						.forName("com.motorola.telephony.SecondaryTelephonyManager");
				tmInstance = MmsApp.getApplication().getSystemService("phone2");
			} else {
				tmClass = TelephonyManager.class;
				tmInstance = MmsApp.getApplication().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			Method method = tmClass.getMethod("getNetworkOperatorName");
			return (String) method.invoke(tmInstance);
		} catch (Throwable ex) {
			Loger.e("MtkApi", "", ex);
		}
		return null;
	}
}
