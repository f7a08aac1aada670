/*
 * Provides dual-SIM SMS support for builds exposing MSimSmsManager and Gionee SIM info classes,
 * all reached through reflection. checkAvailable runs init once and caches the outcome. init
 * confirms the classes exist, stores the reflected methods and reads the SIM ids of slots 0 and 1
 * into static fields shared by every instance. Sending maps a SIM id to its slot and passes that
 * slot as the last argument of the reflected sendMultipartTextMessage. Phone number and operator
 * queries go to the default TelephonyManager.
 */
package com.nordelor.coolsms.sim.vendor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AllViewSimApi extends DualSimApi {

	/**
	 * Cached outcome of init, meaningful only once initialized is true.
	 */
	private static boolean available = false;

	/**
	 * Set after the first checkAvailable call whatever its outcome, so init runs at most once.
	 */
	private static boolean initialized = false;

	/**
	 * Set only after the GnGeminiSmsManager lookup succeeds, so a failure at that lookup or at the
	 * dual-SIM column check produces no report.
	 */
	private static boolean reportable = false;

	public static String TAG = "AllViewApi";

	public static Class geminiSmsManagerClass = null;

	public static Class telephonyClass = null;

	public static Class mmsClass = null;

	public static Class iccClass = null;

	public static Class msimSmsManagerClass          = null;

	public static Class simInfoClass                 = null;

	private static Method sendMultipartMsgIntDefaultMethod   = null;

	private static Method getDefaultMethod                   = null;

	private static Method getSimInfoBySlotMethod             = null;

	private static Field mSimId=null;

	private static Context appContext;

	/**
	 * Slots here start at 0; each slot and id pair stays -1 until getSIMInfoBySlot returns info
	 * for it.
	 */
	private static int slotZero = -1;
	private static int slotOne = -1;
	private static int simIdZero = -1;
	private static int simIdOne = -1;

	public AllViewSimApi() {

	}

	/**
	 * Throws on any missing class, method or field, which checkAvailable records as unavailable.
	 */
	protected static void init(Context context) throws Exception {
		appContext = context.getApplicationContext();
		// getApplicationContext can return null for some contexts, so the given context is kept
		// instead.
		if (appContext == null) {
			appContext = context;
		}

		if(!DualSimUtil.getSmsSimIdColumn())
			throw new RuntimeException(TAG + " dual sim not support");

		// Loaded to confirm the vendor class is present; a ClassNotFoundException here ends init.
		geminiSmsManagerClass = Class.forName("gionee.telephony.gemini.GnGeminiSmsManager");

		reportable = true;

		msimSmsManagerClass = Class.forName("android.telephony.MSimSmsManager");

		getDefaultMethod = msimSmsManagerClass.getDeclaredMethod("getDefault", new Class[] {});
		sendMultipartMsgIntDefaultMethod = msimSmsManagerClass.getDeclaredMethod("sendMultipartTextMessage", new Class[] {
				String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class
		});

		// The returned manager is discarded; the call only proves getDefault can be invoked before
		// init reports success.
		getDefaultMethod.invoke(null, new Object[] {});

		try {
			simInfoClass               = Class.forName("gionee.provider.GnTelephony$SIMInfo");

			getSimInfoBySlotMethod = simInfoClass.getDeclaredMethod("getSIMInfoBySlot", new Class[] {
					Context.class, int.class
			});

			mSimId = simInfoClass.getField("mSimId");

			Long simId = 0L;

			// A null SIMInfo leaves that slot unset without failing init; mSimId is read as a long
			// and narrowed to int.
			Object simInfo = getSimInfoBySlotMethod.invoke(null, appContext,0);
			if ( simInfo != null){
				simId = mSimId.getLong(simInfo);
				simIdZero= simId.intValue();
				slotZero = 0;
			}

			simInfo = getSimInfoBySlotMethod.invoke(null, appContext, 1);
			if (simInfo != null){
				simId= mSimId.getLong(simInfo);
				simIdOne = simId.intValue();
				slotOne = 1;
			}

		} catch (Exception e) {
			// Any exception in the SIM info lookup fails init as a whole, unlike a null result for
			// a single slot.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unknown ids fall back to slot 0: with simIdZero 4 and simIdOne 7, id 7 gives slot 1 and id 9
	 * gives slot 0.
	 */
	protected int simIdToSlot(int simId) {
		if (simId == simIdZero) {
			return slotZero;
		} else if (simId == simIdOne) {
			return slotOne;
		}
		return slotZero;
	}

	/**
	 * Mirror of simIdToSlot; a slot matching neither known slot maps to simIdZero.
	 */
	protected int slotToSimId(int slot) {
		if (slot == slotZero){
			return simIdZero;
		}else if(slot == slotOne){
			return simIdOne;
		}
		return simIdZero;
	}
	@Override
	public void initialize(Context context) {

	}
	@Override
	public String getSimExtraKey() {
		return "subscription";
	}
	@Override
	public void sendMultipartText(Context context, SmsManager smsm, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
		try {
			// The manager is fetched again on every send rather than kept from init; any exception
			// is printed and rethrown wrapped, so the caller sees the send fail.
			Object manager = getDefaultMethod.invoke(null, new Object[] {});
			int slot = simIdToSlot(simId);
			sendMultipartMsgIntDefaultMethod.invoke(manager, destinationAddress, scAddress, parts, sentIntents, deliveryIntents,slot);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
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
		return simIdZero;
	}

	@Override
	public int getSim2Id() {
		return simIdOne;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent intent){
		int insertId = -1;
		try {
			// The subscription extra is treated as a slot; when absent it reads as 0 and resolves
			// to simIdZero, the first SIM.
			int simSlot = intent.getIntExtra(getSimExtraKey(),0);
			insertId = getSimIdForSlot(simSlot);
		}catch (Exception e){
			e.printStackTrace();
		}

		return insertId;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo ni) {
		return 0;
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_msg_id";
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager manager, int networkTypem, String feature, int simId) {
		return 0;
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager manager, int networkTypem, String feature, int simId) {
		return 0;
	}

	@Override
	public boolean isSim1Active() {
		return simIdZero != -1;
	}

	@Override
	public boolean isSim2Active() {
		return simIdOne != -1;
	}

	@Override
	public void addCallback(DualSimUtil.SimStateListener callback) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener callback) {

	}

	public int getSimIdForSlot(int slot) {
		return slotToSimId(slot);
	}
	/**
	 * Created lazily from appContext, which only init sets, so checkAvailable must have succeeded
	 * before the phone and operator getters run.
	 */
	TelephonyManager telephonyManager = null;
	private TelephonyManager getTelephonyManager(){
		if (telephonyManager == null)
			telephonyManager  =  (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager;
	}

	@Override
	public String getPhoneNumber(int simId) {
		// These getters ignore simId and return what the default TelephonyManager reports.
		return getTelephonyManager().getLine1Number();
	}

	@Override
	public String getNetworkOperator(int simId) {
		return getTelephonyManager().getNetworkOperator();
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		return getTelephonyManager().getNetworkOperatorName();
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
					String err = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
					StatsReporter.report("Dualsim_exc_allview", "board:" + Build.BOARD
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
