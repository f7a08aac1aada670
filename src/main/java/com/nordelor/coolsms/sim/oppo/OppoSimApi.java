/*
 * Provides dual-SIM SMS support on Oppo devices by reaching vendor telephony classes through
 * reflection. checkAvailable runs init at most once per process and caches the outcome. init
 * stores the reflected methods and the SIM ids of slots 1 and 2 in static fields that every
 * instance then reads. simIdToSlot and slotToSimId translate between those ids and slot numbers,
 * and sendMultipartText hands the translated slot to the reflected vendor send method. Most other
 * overrides return fixed column names or constant values.
 */
package com.nordelor.coolsms.sim.oppo;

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
import com.nordelor.coolsms.util.DeviceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class OppoSimApi extends DualSimApi {

	/**
	 * Cached outcome of init, meaningful only once initialized is true.
	 */
	private static       boolean         available        = false;

	/**
	 * Set after the first checkAvailable call whether init succeeded or failed, so init is never
	 * retried.
	 */
	private static       boolean         initialized      = false;

	/**
	 * Becomes true only after the Oppo and dual-SIM checks in init pass, so checkAvailable reports
	 * failures from the reflective lookups but not from those two checks.
	 */
	private static       boolean         reportable       = false;

	public static        String          TAG              = "OppoApi";

	public static        Class           smsManagerClass        = null;

	public static        Class           telephonyClass         = null;

	public static        Class           mmsClass               = null;

	public static        Class           iccClass               = null;

	public static        Class           transactionUtilClass   = null;

	public static        Class           simInfoClass           = null;

	public static        Method          sendMultipartTextMethod              = null;

	public static        Method          sendMultipartEncodingMethod          = null;

	public static        Method          getIdBySlotMethod      = null;

	public static        Method          getSlotByIdMethod      = null;

	private static Context appContext;

	/**
	 * Slot numbers and SIM ids stay -1 until init finds a positive id for that slot; a -1 id marks
	 * the slot as having no SIM.
	 */
	private static int slotOne = -1;

	private static int slotTwo = -1;

	private static int simIdOne = -1;

	private static int simIdTwo = -1;

	long time = 0L;

	int count = 0;

	public  OppoSimApi() {

	}

	/**
	 * Throws when the device is not Oppo, the dual-SIM column check fails, or any reflected class
	 * or method is absent; checkAvailable turns any of these into an unavailable result.
	 */
	protected static void init(Context context) throws Exception {
		appContext = context.getApplicationContext();
		if (!DeviceUtils.isOppo())
			throw new RuntimeException(TAG + " not oppo ");

		if(!DualSimUtil.getSmsSimIdColumn())
			throw new RuntimeException(TAG + " dual sim not support");

		reportable = true;

		transactionUtilClass = Class.forName("OppoMmsMultiSimTransactionUtil");
		simInfoClass = Class.forName("android.provider.oppo.Telephony$SIMInfo");

		getIdBySlotMethod = simInfoClass.getDeclaredMethod("GetIdBySlot", Integer.TYPE);
		getSlotByIdMethod = simInfoClass.getDeclaredMethod("GetSlotById", Long.TYPE);

		sendMultipartTextMethod = transactionUtilClass.getDeclaredMethod("sendMultipartTextMessageGemini", new Class[] {
				String.class, String.class, ArrayList.class, Integer.TYPE, ArrayList.class, ArrayList.class
		});
		sendMultipartEncodingMethod = transactionUtilClass.getDeclaredMethod("sendMultipartTextMessageWithEncodingTypeGemini",
				new Class[] {
						String.class, String.class, ArrayList.class, Integer.TYPE, Integer.TYPE, ArrayList.class, ArrayList.class
				});

		// a failed lookup leaves the remaining SIM ids unset
		try{
			// Slots are numbered from 1 here; an id of zero or less leaves that slot unset, and
			// the returned Long is narrowed to int.
			Object res = getIdBySlotMethod.invoke(null,1);
			long simId = (Long) res;
			if (simId> 0L){
				simIdOne = (int) simId;
				slotOne = 1;
			}
			res  = getIdBySlotMethod.invoke(null,2);
			simId = (Long) res;
			if (simId> 0L){
				simIdTwo = (int) simId;
				slotTwo = 2;
			}
		}catch(Exception e){

		}
	}
	/**
	 * Unknown ids fall back to slot one: with simIdOne 3 and simIdTwo 5, id 5 gives slot 2 while
	 * id 9 gives slot 1, or -1 if slot one was never found.
	 */
	protected int simIdToSlot(int simId) {
		if (simId == simIdOne) {
			return slotOne;
		}else if(simId == simIdTwo){
			return slotTwo;
		}
		return slotOne;
	}

	/**
	 * Mirror of simIdToSlot; a slot matching neither known slot maps to simIdOne.
	 */
	protected long slotToSimId(int slot) {
		if (slot == slotOne) {
			return simIdOne;
		} else if (slot == slotTwo) {
			return simIdTwo;
		}
		return simIdOne;
	}

	/**
	 * Does nothing; all setup happens in the static init reached through checkAvailable.
	 */
	@Override
	public void initialize(Context context) {

	}

	@Override
	public String getSimExtraKey() {
		return "simId";
	}

	@Override
	public void sendMultipartText(Context context, SmsManager smsm, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
		try {
			int slotid = getSlotForSimId(simId);
			// The slot goes in as the fourth argument, matching the signature looked up in init.
			// Failures are reported through the sent intents, not rethrown.
			sendMultipartTextMethod.invoke(null, destinationAddress, scAddress, parts, slotid, sentIntents, deliveryIntents);
		} catch (Exception e) {
			e.printStackTrace();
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
		return simIdOne;
	}

	@Override
	public int getSim2Id() {
		return simIdTwo;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent intent){
		int insertId = -1;
		try {
			// The extra holds a slot number, not an id; a missing extra reads as 0, which matches
			// neither slot 1 nor 2 and so resolves to simIdOne. The result is -1 if the lookup
			// throws or slot one has no SIM.
			int simSlot = intent.getIntExtra(getSimExtraKey(), 0);
			insertId = getSimIdForSlot(simSlot);

		}catch (Exception e){
			e.printStackTrace();
		}

		return insertId;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo ni) {
		// Returns 0 for every network without inspecting ni.
		return 0;
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_msg_id";
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager manager, int networkTypem, String feature, int simId) {
		// The network-feature hooks return 0 without calling the ConnectivityManager, so no
		// per-SIM data selection is made.
		return 0;
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager manager, int networkTypem, String feature, int simId) {
		return 0;
	}

	@Override
	public boolean isSim1Active() {
		// A SIM counts as active exactly when init found a positive id for its slot.
		return simIdOne != -1;
	}

	@Override
	public boolean isSim2Active() {
		return simIdTwo != -1;
	}

	@Override
	public void addCallback(DualSimUtil.SimStateListener callback) {

	}

	@Override
	public void removeCallback(DualSimUtil.SimStateListener callback) {

	}

	public int getSlotForSimId(int simId) {
		return simIdToSlot(simId);
	}

	public int getSimIdForSlot(int slot) {
		return (int) slotToSimId(slot);
	}

	@Override
	public String getPhoneNumber(int simId) {
		return null;
	}

	@Override
	public String getNetworkOperator(int simId) {
		return null;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		return null;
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
					// Newlines in the stack trace become <br> so the whole trace fits in one
					// report field; any failure while reporting is swallowed.
					String err = ",detail:" + Log.getStackTraceString(e).replace("\n","<br>");
					StatsReporter.report("Dualsim_exc_oppo", "board:" + Build.BOARD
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
