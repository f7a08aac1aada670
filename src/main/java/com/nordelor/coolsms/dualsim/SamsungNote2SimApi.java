/*
 * Adapts a Samsung dual-SIM phone to DualSimApi, mapping slot ids 0 and 1 to SmsSender's default
 * and second TelephonyManager. The static isKnownDualSimDevice probes the device once per process
 * and caches the verdict along with the reflected methods from initReflection. The constructor
 * refuses any device that probe rejects. initialize registers a SIM-state receiver that pushes the
 * current slot states to callbacks added through addCallback, and sending and reading messages use
 * the cached methods.
 */
package com.nordelor.coolsms.dualsim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.KiesDeviceInfo;
import com.nordelor.coolsms.sim.SmsSender;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SamsungNote2SimApi extends DualSimApi {

	private BroadcastReceiver simStateReceiver;
	private IntentFilter simStateFilter;

	/**
	 * Every listener is notified on each SIM state broadcast, and a listener added twice is
	 * notified twice.
	 */
	private ArrayList<DualSimUtil.SimStateListener> listeners = new ArrayList<DualSimUtil.SimStateListener>();

	/**
	 * Throws an unchecked RuntimeException when the cached device check reports no support.
	 */
	public SamsungNote2SimApi(Context context) throws Exception{
		if (!isKnownDualSimDevice(context)) {
			throw new RuntimeException("not support");
		}

	}

	private static boolean isSupported;
	/**
	 * Set after the first probe whatever its outcome, so later calls return the cached isSupported
	 * without probing again.
	 */
	private static boolean initialized;
	private static boolean stateReady;

	private static Class smsIntentsClass;
	private static Class[] intentArgTypes;
	private static Method getMessagesMethod;

	private static Method sendMultipartMethod;
	private static Class[] sendMultipartArgTypes;

	private static Method sendMultipartShortMethod;
	private static Class[] sendMultipartShortArgTypes;

	/**
	 * A missing getMessagesFromIntent throws to the caller. A failed sendMultipartTextMessage
	 * lookup only leaves that method null, so sendMultipartText can fall through to the next
	 * variant.
	 */
	public static void initReflection() throws Exception {
		smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
		intentArgTypes = new Class[1];
		intentArgTypes[0] = Intent.class;
		getMessagesMethod = smsIntentsClass.getMethod("getMessagesFromIntent", intentArgTypes);

		// Below API 18 both send methods stay null, and sending goes straight to
		// SmsSender.sendSms.
		if (Build.VERSION.SDK_INT >= 18) {
			try {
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
			} catch (Throwable e) {
				sendMultipartMethod = null;
			}

			try{
				// This six-parameter variant ends in the slot id and is used only when the
				// 11-parameter one is absent.
				sendMultipartShortArgTypes = new Class[6];
				sendMultipartShortArgTypes[0] = String.class;
				sendMultipartShortArgTypes[1] = String.class;
				sendMultipartShortArgTypes[2] = ArrayList.class;
				sendMultipartShortArgTypes[3] = ArrayList.class;
				sendMultipartShortArgTypes[4] = ArrayList.class;
				sendMultipartShortArgTypes[5] = int.class;

				sendMultipartShortMethod = SmsManager.class.getMethod("sendMultipartTextMessage", sendMultipartShortArgTypes);

			} catch(Throwable e) {
				sendMultipartShortMethod = null;
			}
		}
	}

	@Override
	public void initialize(final Context context) {
		setUp(context);

	}

	private void setUp(final Context context) {
		try {
			simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
			simStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
						for (DualSimUtil.SimStateListener listener : listeners) {
							// Slot states are re-read when the broadcast arrives rather than taken
							// from the intent.
							listener.onSimStateChanged(isSim1Active(), isSim2Active());
						}
					}
				}
			};

			context.registerReceiver(simStateReceiver, simStateFilter);
		} catch (Throwable e) {
			// A registration failure is only logged, so the object still works but callbacks never
			// fire.
			Loger.e("GalaxyNote2Api", "", e);
		}
	}

	@Override
	public String getSimExtraKey() {
		return "simnum";
	}

	/**
	 * Tries the 11-parameter method, then the 6-parameter one, then SmsSender.sendSms. A failing
	 * reflective call drops straight to SmsSender.sendSms rather than to the other variant. The
	 * smsManager argument is replaced by SmsManager.getDefault() before either reflective call.
	 */
	@Override
	public void sendMultipartText(Context context, SmsManager smsManager, String adress,
			String scAddress, ArrayList parts, ArrayList sentIntents,
			ArrayList deliveryIntents, int simId) {

		if (sendMultipartMethod != null) {
			try {
				int sendOption = MmsConfig.defaultSimId;
				if (MmsConfig.isDualSimPreferred(MmsApp.getApplication())) {
					sendOption = MmsConfig.dualSimId;
				}

				smsManager = SmsManager.getDefault();
				sendMultipartMethod.invoke(smsManager, adress, scAddress, parts, sentIntents, deliveryIntents, false, 255, 0, sendOption, simId, true);

			}
			catch (Throwable t) {
				SmsSender.sendSms(simId, adress, scAddress, parts, sentIntents, deliveryIntents);
			}
		} else if (sendMultipartShortMethod != null) {
			try {
				smsManager = SmsManager.getDefault();
				sendMultipartShortMethod.invoke(smsManager, adress, scAddress, parts, sentIntents, deliveryIntents, simId);
			} catch(Throwable t) {
				SmsSender.sendSms(simId, adress, scAddress, parts, sentIntents, deliveryIntents);
			}
		} else {
			SmsSender.sendSms(simId, adress, scAddress, parts, sentIntents, deliveryIntents);
		}
	}

	/**
	 * The sub id, sim id and cursor sim id columns all name "phonetype", so getSimIdFromCursor
	 * reads the same column for index -1 and -2.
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
		return SmsSender.getMessageType(intent);
	}

	/**
	 * The first match wins: a null intent gives -1, and the GSM WAP push action or a "3gpp2"
	 * format extra gives slot 1. After that come the "simSlot" extra, then "subscription", then
	 * the inherited lookup, and finally slot 0. For example, an intent with neither extra that the
	 * inherited lookup cannot place maps to 0.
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
		// -1 and -2 request a lookup by column name, and any other value is taken as the column
		// index as given.
		if (index == -1) {
			index = cursor.getColumnIndex(getSimIdColumn());
		} else if (index == -2) {
			index = cursor.getColumnIndex(getCursorSimIdColumn());
		}

		if (index != -1) {
			return cursor.getInt(index);
		} else {
			Loger.e("GalaxyNote2Api", "getSimIDFromCursor idx == -1");
		}

		return -1;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo netInfo) {
		int result = getSimIdForNetwork(netInfo);
		// Type 18 maps to slot 1. Otherwise the "net.gprs.current.data" system property decides,
		// defaulting to 0 when unset.
		return result == -1 ? SystemProperties.getInt("net.gprs.current.data", 0) : result;
	}

	@Override
	public boolean isMobileNetwork(NetworkInfo netInfo) {
		if (netInfo.getType() == 18)
			return true;

		return super.isMobileNetwork(netInfo);
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_phonetype";
	}

	/**
	 * Slot 0 first asks for "enableMMSSecondary", and every other id uses the caller's feature
	 * directly. For example, simID 0 whose first call returns 3 gets the result of the call made
	 * with the caller's feature, while a first result of 1 is returned unchanged.
	 */
	@Override
	public int startUsingNetworkFeature(ConnectivityManager connMgr, int networkType, String feature, int simID) {
		Loger.i("GalaxyNote2Api", "startUsingNetworkFeature simId=" + simID);
		if (simID == getSim1Id()) {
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
		if (simId == getSim1Id()) {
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

	@Override
	public void addCallback(DualSimUtil.SimStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] msgs = null;
		try {
			Object[] params = new Object[1];
			params[0] = intent;
			msgs = (SmsMessage[])getMessagesMethod.invoke(smsIntentsClass, params);
		} catch (Exception e) {
			Loger.e("GalaxyNote2Api", "", e);
		}
		return msgs;
	}

	/**
	 * Synchronized, so concurrent first calls probe only once. Non-Samsung brands skip every check
	 * and are cached as unsupported. On Samsung, reflection, a second TelephonyManager and
	 * multi-SIM support are all required before the model substrings or KiesDeviceInfo decide.
	 */
	public synchronized static boolean isKnownDualSimDevice(Context context) {

		if (initialized)
			return isSupported;

		if (Build.BRAND.equals("samsung")) {
			try {
				initReflection();
				if (SmsSender.getSecondTelephonyManager(MmsApp.getApplication()) != null) {
					if (SmsSender.isMultiSimSupported(context)) {
						if (Build.MODEL.contains("GT-N7102") ||
								Build.MODEL.contains("SCH-I829") ||
								Build.MODEL.contains("SCH-I959") ||
								Build.MODEL.contains("GT-I9502") ||
								Build.MODEL.contains("SCH-N719") ||
								KiesDeviceInfo.getInstance().isDualSimSupported())
						{
							isSupported = true;
						} else {
							isSupported = false;
						}

						// Set even when the model is rejected, since the probe itself completed.
						stateReady = true;
					} else {
						stateReady = false;
						isSupported = false;
					}
				} else {
					stateReady = false;
					isSupported = false;
				}
			} catch (Throwable e) {
				Loger.e("GalaxyNote2Api", "", e);
				stateReady = false;
				isSupported = false;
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

	@Override
	public String getPhoneNumber(int simId) {
		// Ids other than 0 and 1 leave tmgr null, and the resulting exception is caught and null
		// returned, as in both operator getters below.
		try {
			TelephonyManager tmgr = null;
			if (simId  == getSim1Id()) {
				tmgr = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
			} else if (simId == getSim2Id()) {
				tmgr = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
			}

			return tmgr.getLine1Number();
		} catch (Throwable e) {
			Loger.e("GalaxyNote2Api", "", e);
		}
		return null;
	}

	@Override
	public String getNetworkOperator(int simId) {
		try {
			TelephonyManager tmgr = null;
			if (simId == getSim1Id()) {
				tmgr = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
			} else if (simId == getSim2Id()) {
				tmgr = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
			}

			return tmgr.getNetworkOperator();
		} catch (Throwable e) {
			Loger.e("GalaxyNote2Api", "", e);
		}
		return null;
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
			Loger.e("GalaxyNote2Api", "", e);
		}
		return null;
	}
}
