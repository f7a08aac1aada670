/*
 * Maps the dual-SIM API onto vendor framework classes that are located only by reflection. The
 * synchronized static isDualSimAvailable runs initReflection once per process. That step checks
 * dual-card support, replaces the default slot ids and column keys with the vendor's constants,
 * and stores Method handles in static fields shared by every instance. The instance methods then
 * invoke those handles, falling back to platform APIs, fixed defaults or null when a handle is
 * missing or the call throws. isDualSimAvailable should succeed before the adapter is used,
 * because sendMultipartText rethrows rather than falling back.
 */
package com.nordelor.coolsms.i.a.lenovo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil.SimStateListener;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LenovoSimAdapter  extends DualSimApi {
	/**
	 * Slot ids default to 0 and 1 and are overwritten with the vendor constants once dual-card
	 * support is confirmed.
	 */
	private static int sim1Id = 0;
	private static int sim2Id = 1;
	
	/**
	 * All four key and column names start with these defaults and are replaced by vendor values in
	 * initReflection, so the getters can return different strings before and after initialization.
	 */
	private static String subscriptionKey = "subscription";
	private static String simIdKey = "sub_id";
	private static String pendingSimIdKey = "pending_sim_id";
	private static String mmsSimIdKey = "sub_id";
	// reflection
	private static Method sendMultipartMethod;
	private static Method getMessageSimIdMethod;
	private static Method getSimIdMethod;
	private static Method startFeatureMethod;
	private static Method stopFeatureMethod;
	private static Method getMessagesFromIntentMethod;
	private static Method getCarriersContentUriMethod;
	private static Method hasIccCardMethod;
	private static Method getOwnerNumberMethod;
	private static Method getDefaultManagerMethod;
	private static Method getLine1NumberMethod;
	private static Method getSubscriberIdMethod;
	private static Method getNetworkOperatorMethod;
	private static Method getNetworkOperatorNameMethod;
	private static Method getSimStateMethod;
	/**
	 * Application context captured in initReflection and passed to the owner-number call in
	 * getPhoneNumber.
	 */
	private static Context appContext;
	
	@Override
	public void initialize(Context context) {
	}

	@Override
	public String getSimExtraKey() {
		return subscriptionKey;
	}

	@Override
	public void sendMultipartText(Context context,
			SmsManager smsManager,
			String desAddr,
			String scAddr,
			ArrayList msgs,
			ArrayList sendIntent,
			ArrayList dvrIntent,
			int subscription) {
		// The vendor signature takes the subscription between the message list and the intent
		// lists. Any failure, including an unresolved handle, is rethrown unchecked so the caller
		// sees the send fail.
		try{
			sendMultipartMethod.invoke(null,
					desAddr,
					scAddr,
					msgs,
					subscription,
					sendIntent,
					dvrIntent);
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}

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
		return mmsSimIdKey;
	}

	@Override
	public int getSim1Id() {
		return sim1Id;
	}

	@Override
	public int getSim2Id() {
		return sim2Id;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent fullIntent) {
		int sim = -1;
		try {
			 // Returns -1 when the vendor call fails, for example when initialization never
			 // resolved the handle.
			 sim = (Integer) getMessageSimIdMethod.invoke(null,
					sms);
		} catch (Throwable e) {
			Loger.e("LenovoV3Api", "", e);
		}
		return sim;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
		int simId = -1;
		try {
			// Failures are ignored without logging and yield -1.
			simId = (Integer) getSimIdMethod.invoke(null, networkInfo);
		} catch (Throwable e) {
		}
		return simId;
	}

	@Override
	public String getSmsSimIdColumn() {
		return pendingSimIdKey;
	}

	@Override
	public Uri getCarriersUri(int simId) {
		Uri uri;
		// Without the per-slot vendor URI, or when that call throws, every slot shares the
		// platform carriers table.
		if (getCarriersContentUriMethod != null) {
			try {
				uri = (Uri) getCarriersContentUriMethod.invoke(null, simId);
			} catch (Throwable e) {
				uri = Telephony.Carriers.CONTENT_URI;
			}
		} else {
			uri = Telephony.Carriers.CONTENT_URI;
		}
		return uri;
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm, int networkType, String feature, int sim) {
		try {
			// If the per-SIM vendor call fails, the request is retried through the platform API,
			// which takes no SIM argument, so the sim id is dropped in that case.
			return (Integer) startFeatureMethod.invoke(null,
					cm,
					networkType, 
					feature, 
					sim);
		} catch (Throwable e) {
			Loger.e("LenovoV3Api", "", e);
		}
		// try again with no-sim API
		return cm.startUsingNetworkFeature(networkType, feature);
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager cm, int networkType, String feature, int sim) {
		try {
			return (Integer) stopFeatureMethod.invoke(null, 
					cm,
					networkType, 
					feature,
					sim);
		} catch (Throwable e) {
			Loger.e("LenovoV3Api", "", e);
		}

		return cm.stopUsingNetworkFeature(networkType, feature);
	}

	@Override
	public boolean isSim1Active() {
		// An unresolved or failing ICC check counts the slot as active, so both slots read active
		// on devices lacking the method.
		if(hasIccCardMethod == null){
			return true;
		}
		boolean result = true;
		try {
			result = (Boolean) hasIccCardMethod.invoke(null,
					getSim1Id());
		} catch (Throwable e) {
		}
		return result;
	}
	
	@Override
	public boolean isSim2Active() {
		if(hasIccCardMethod == null){
			return true;
		}
		boolean result = true;
		try {
			result = (Boolean) hasIccCardMethod.invoke(null,getSim2Id());
		} catch (Throwable e) {
		}
		return result;
	}

	@Override
	public void addCallback(SimStateListener listener) {
	}

	@Override
	public void removeCallback(SimStateListener listener) {
	}
	
	@Override
	public String getPhoneNumber(int simId) {
		// The owner-number lookup is preferred. The line-1 path runs only when that method was
		// never resolved, not when it throws, so a failing owner lookup returns null.
		if (getOwnerNumberMethod != null) {
			try {
				String result = (String) getOwnerNumberMethod.invoke(null,
						appContext, simId);
				return result;
			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}
		} else if (getLine1NumberMethod != null) {
			try {
				// getLine1Number is called on the default multi-SIM manager instance. getDefault
				// is resolved earlier in the same try block, so it is set whenever this handle is.
				String result = (String) getLine1NumberMethod.invoke(
						getDefaultManagerMethod.invoke(null),
						simId);
				return result;
			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}
		}

		return null;
	}
	
	
	@Override
	public String getNetworkOperator(int simId) {
		if (getNetworkOperatorMethod != null) {
			try {
				String result = (String) getNetworkOperatorMethod.invoke(
						getDefaultManagerMethod.invoke(null),
						simId);
				return result;
			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}
		} 

		return null;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		if (getNetworkOperatorNameMethod != null) {
			try {
				String result = (String) getNetworkOperatorNameMethod.invoke(
						getDefaultManagerMethod.invoke(null),
						simId);
				return result;
			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}
		} 

		return null;
	}
	
	@Override
	public SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage[] result = null;
		try {
			// Catches Exception only; on failure, including a null handle, parsing falls back to
			// the base implementation.
			result = (SmsMessage[]) getMessagesFromIntentMethod.invoke(null, intent);
		} catch (Exception e) {
			Loger.e("LenovoV3Api", "", e);
			result = super.getMessagesFromIntent(intent);
		}
		return result;
	}
	
	private static boolean initialized = false;

	/**
	 * Set inside initReflection once dual support is detected. On a later failure it separates a
	 * dual-card device whose lookups broke from a device with no dual-card support.
	 */
	private static boolean dualCardSupported = false;
	private static boolean initSucceeded = false;

	private static void initReflection(Context context) throws Exception {
		appContext = context == null ? null : context.getApplicationContext();
		// A missing framework class throws here and aborts initialization.
		Class<?> lenovo = Class
				.forName("com.LenovoFramework.adapter.LenovoAdapter");
		boolean dual = false;
		// Support is read from a method when present, otherwise from a static field; if both are
		// absent, the field lookup throws and initialization fails.
		try{
			Method method = lenovo.getDeclaredMethod("isDualCardSupport");
		    dual = (Boolean) method.invoke(null);
		}catch(Throwable e){
			Field dualCard = lenovo.getDeclaredField("DUALCARD_SUPPORT");
			dual = dualCard.getBoolean(null);
		}
		// A device reporting no dual support reaches the else branch, which throws so
		// isDualSimAvailable records failure.
		if (dual) {
			dualCardSupported = true;

			Class<?> systemAdapter = Class
					.forName("com.LenovoFramework.adapter.mms.LenovoSystemAdapter");
			Field sim1 = systemAdapter.getDeclaredField("LENOVO_SIM_1");
			Field sim2 = systemAdapter.getDeclaredField("LENOVO_SIM_2");
			Field subscription = systemAdapter
					.getDeclaredField("LENOVO_SIM_ID_KEY");

			sim1Id = sim1.getInt(null);
			sim2Id = sim2.getInt(null);
			subscriptionKey = (String) subscription.get(null);

			Class<?> smsAdapter = Class
					.forName("com.LenovoFramework.adapter.mms.LenovoSmsAdapter");
			Field smsFill = smsAdapter.getDeclaredField("SIM_ID");
			simIdKey = (String) smsFill.get(null);

			// These required lookups are not guarded one by one. Any missing class, field or
			// method aborts initialization with dualCardSupported already true, which triggers the
			// error report.
			sendMultipartMethod = smsAdapter.getDeclaredMethod(
					"sendMultipartTextMessage",
					String.class, String.class, ArrayList.class, int.class,
					ArrayList.class, ArrayList.class);
			getMessageSimIdMethod = smsAdapter.getDeclaredMethod(
					"getMessageSimId", SmsMessage.class);

			Class<?> mmsAdapter = Class
					.forName("com.LenovoFramework.adapter.mms.LenovoMmsAdapter");
			Field pendingSimId = mmsAdapter
					.getDeclaredField("PENDING_SIM_ID");
			Field mmsSimId = mmsAdapter.getDeclaredField("SIM_ID");
			pendingSimIdKey = (String) pendingSimId.get(null);
			mmsSimIdKey = (String) mmsSimId.get(null);

			getSimIdMethod = mmsAdapter.getDeclaredMethod("getSimId", NetworkInfo.class);
			startFeatureMethod = mmsAdapter.getDeclaredMethod(
					"startUsingNetworkFeature",
					android.net.ConnectivityManager.class, int.class,
					String.class, int.class);
			stopFeatureMethod = mmsAdapter.getDeclaredMethod(
					"stopUsingNetworkFeature",
					android.net.ConnectivityManager.class, int.class,
					String.class, int.class);

			Class<?> superSms = Class
					.forName("android.provider.Telephony$Sms$Intents");
			getMessagesFromIntentMethod = superSms.getDeclaredMethod(
					"getMessagesFromIntent", Intent.class);

			// Optional lookups get their own try blocks, so their absence only disables features
			// whose methods check these handles for null.
			try {
				Class<?> msgCommon = Class
						.forName("com.LenovoFramework.adapter.mms.LenovoMsgCommonAdapter");

				getCarriersContentUriMethod = msgCommon.getDeclaredMethod(
						"getCarriersContentUri", int.class);

			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}

			// Both handles share one try, so if the ICC method is missing the owner-number method
			// is never resolved either.
			try {
				hasIccCardMethod = lenovo.getDeclaredMethod(
						"hasIccCardDualCard", int.class);
				getOwnerNumberMethod = lenovo.getDeclaredMethod("getOwnerNumberDualCard",
						Context.class, int.class);
			} catch (Throwable e) {
				Loger.e("LenovoV3Api", "", e);
			}
			
			try{
				// The manager handles resolve in order, so one missing method leaves it and every
				// later handle in this block null.
				Class<?> manager = Class.forName("android.telephony.MSimTelephonyManager");
				getDefaultManagerMethod = manager.getDeclaredMethod("getDefault");
				getLine1NumberMethod = manager.getDeclaredMethod("getLine1Number", int.class);
				getSubscriberIdMethod = manager.getDeclaredMethod("getSubscriberId", int.class);
				getNetworkOperatorMethod = manager.getDeclaredMethod("getNetworkOperator", int.class);
				getNetworkOperatorNameMethod = manager.getDeclaredMethod("getNetworkOperatorName", int.class);
				getSimStateMethod = manager.getDeclaredMethod("getSimState", int.class);
			}catch(Throwable e){
				Loger.e("LenovoV3Api", "", e);
			}
		} else {
			throw new RuntimeException("Not support dual card");
		}
	}

	/**
	 * Synchronized so that concurrent first calls run initReflection only once; the result stays
	 * cached in static fields.
	 */
	public static synchronized boolean isDualSimAvailable(Context context) {
		if (!initialized) {
			try {
				initReflection(context);
				initSucceeded = true;
				dualCardSupported = true;
			} catch (Throwable e) {
				initSucceeded = false;
				// Only failures after dual support was confirmed are reported. The stack trace is
				// flattened with newlines replaced by an HTML line-break tag and tagged with the
				// device model.
				if (dualCardSupported) {
					String errorReport = android.util.Log.getStackTraceString(e);
					if (!TextUtils.isEmpty(errorReport)) {
	
						errorReport = errorReport.replace("\n", "<br>");
						StatsReporter.report("Dualsim_exc_Lnvv3", "m:" + Build.MODEL + ",d:" + errorReport);
	
					}
				}
			}
			// Set even on failure, so a failed probe is never retried.
			initialized = true;
		}

		return initSucceeded;
	}
}
