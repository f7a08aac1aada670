/*
 * Adapts the app's dual-SIM interface to the SubscriptionManager, SmsManager and
 * Telephony.Sms.Intents calls, reaching all of them through reflection. The static
 * isDualSimSupported runs setUp at most once. setUp stores the resolved Method handles in static
 * fields, reads the active subscriptions, orders them by slot into first and second sub, phone and
 * slot ids, and picks the SMS provider column names. Instance methods treat the app's SIM id as a
 * phone id and map it through those statics to a subscription id, which they use to send text,
 * read the SIM of incoming messages and switch the default SMS or data subscription. setUp must
 * have succeeded before any instance method runs, because the Method fields stay null until then.
 */
package com.nordelor.coolsms.dualsim.google51;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.ConditionVariable;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class GoogleFiveOneApi extends DualSimApi {
    public static String TAG = "FiveOneGoogleApi";
    /**
     * initAttempted and initResult cache the single setup outcome for isDualSimSupported.
     * reportEnabled decides whether a setup failure is sent to StatsReporter.
     */
    private static boolean initAttempted;
    private static boolean initResult;
    private static boolean reportEnabled;
    private static Context appContext;

    /**
     * Class and Method handles resolved by setUp and shared by every instance; each stays null
     * until setUp reaches its lookup.
     */
    public static Class smsManagerClass = null;
    public static Class subscriptionManagerClass = null;
    public static Class telephonyManagerClass = null;
    public static Class connectivityManagerClass = null;

    public static Class smsMessageClass = null;
    public static Class intentsClass = null;

    public static Method getSmsManagerForSubIdMethod = null;
    public static Method sendMultipartTextMethod = null;
    public static Method pendingSubIdMethod = null;
    public static Method getSmsSubIdMethod = null;
    public static Method subscriptionManagerFromMethod = null;
    public static Method getSubIdForSlotMethod = null;
    public static Method getPhoneIdMethod = null;
    public static Method getSlotIdMethod = null;
    public static Method getActiveSubIdListMethod = null;
    public static Method getDefaultSmsSubIdMethod = null;
    public static Method setDefaultSmsSubIdMethod = null;
    public static Method getSubIdListMethod = null;

    private static Method setDefaultDataSubIdMethod;
    private static Method getDefaultDataSubIdMethod;
    public static Method getMessagesFromIntentMethod;

    /**
     * Data subscription to restore in stopUsingNetworkFeature; -1 means nothing is saved.
     */
    private static int savedDataSubId = -1;

    /**
     * Slot, phone and sub ids of the first (slot 0) and second (slot 1) SIM. They stay -1 for a
     * slot where setUp found no active subscription.
     */
    private static int firstSlotId = -1;
    private static int secondSlotId = -1;

    private static int firstPhoneId = -1;
    private static int secondPhoneId = -1;

    /*-- Sub Id 供SubscriptionManager使用 **/
    private static int firstSubId = -1;
    private static int secondSubId = -1;

    /**
     * SMS provider column names for the SIM id and the pending SIM id. setUp fills them and may
     * replace them once it finds active subscriptions.
     */
    private static String subIdKey = null;
    private static String pendingSubIdKey = null;

    private static int maxSimCount = 5;
    int counter = 0;

    /**
     * Throws on any failure, and isDualSimSupported turns that into a false result. Steps run in
     * order: pick the context, check base support and the Lollipop level, resolve the methods,
     * then map the subscriptions to slots.
     */
    protected static void setUp(Context context) throws Exception {
        // The application context is preferred because it is kept in a static field and used by
        // later instance calls.
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
        reportEnabled = false;

        // reportEnabled is still false here, so this failure and the version failure below are not
        // reported.
        if (!isBaseDualSimSupported()) {
            throw new RuntimeException("GoogleFiveZeroApi dual sim not support");
        }

        if (!SmsCompat.isLollipop()) {
            initAttempted = true;
            initResult = false;
            reportEnabled = false;
            throw new RuntimeException("Android Version is too low to adapter GoogleFiveZeroApi");
        }

        try {
            // From this point on, any failure in method lookup or subscription reading is
            // reported.
            reportEnabled = true;

            smsManagerClass = Class.forName("android.telephony.SmsManager");
            subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
            connectivityManagerClass = ConnectivityManager.class;
            smsMessageClass = SmsMessage.class;

            getSmsManagerForSubIdMethod = smsManagerClass.getDeclaredMethod("getSmsManagerForSubscriptionId", int.class);
            sendMultipartTextMethod = smsManagerClass.getDeclaredMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class);

            getSmsSubIdMethod = smsMessageClass.getDeclaredMethod("getSubId");
            subscriptionManagerFromMethod = subscriptionManagerClass.getDeclaredMethod("from", Context.class);
            // Each try/catch pair first looks up one method name and, if that lookup throws, tries
            // the alternative name; if both are missing, the exception leaves setUp.
            try {
                getDefaultSmsSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultSmsSubId");
            } catch (Exception e) {
                getDefaultSmsSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultSmsSubscriptionId");
            }
            setDefaultSmsSubIdMethod = subscriptionManagerClass.getDeclaredMethod("setDefaultSmsSubId", int.class);
            getSubIdForSlotMethod = subscriptionManagerClass.getDeclaredMethod("getSubId", int.class);
            getPhoneIdMethod = subscriptionManagerClass.getDeclaredMethod("getPhoneId", int.class);
            try {
                getSlotIdMethod = subscriptionManagerClass.getDeclaredMethod("getSlotId", int.class);
            } catch (Exception e) {
                getSlotIdMethod = subscriptionManagerClass.getDeclaredMethod("getSlotIndex", int.class);
            }
            try {
                getActiveSubIdListMethod = subscriptionManagerClass.getDeclaredMethod("getActiveSubIdList");
            } catch (Exception e) {
                getActiveSubIdListMethod = subscriptionManagerClass.getDeclaredMethod("getActiveSubscriptionIdList");
            }
            setDefaultDataSubIdMethod = subscriptionManagerClass.getDeclaredMethod("setDefaultDataSubId", int.class);
            try {
                getDefaultDataSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultDataSubId");
            } catch (Exception e) {
                getDefaultDataSubIdMethod = subscriptionManagerClass.getDeclaredMethod("getDefaultDataSubscriptionId");
            }

            intentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
            getMessagesFromIntentMethod = intentsClass.getMethod("getMessagesFromIntent", Intent.class);

            subIdKey = "sub_id";
            pendingSubIdKey = "pending_sub_id";

            // Static SubscriptionManager calls are invoked with a null receiver, and instance
            // calls with the object from from(Context). With an empty list, every id stays -1 and
            // both column keys keep the defaults set just above.
            Object subscriptionManager = GoogleFiveOneApi.getSubscriptionManagerFrom(appContext);
            int[] subIds = (int[]) getActiveSubIdListMethod.invoke(subscriptionManager);
            if (subIds.length > 0) {
                int[] phoneIds = new int[subIds.length];
                int[] slotIds = new int[subIds.length];
                for (int i = 0; i < subIds.length; i++) {
                    int subId = subIds[i];
                    int phoneId = (Integer) getPhoneIdMethod.invoke(null, subId);
                    int slotId = (Integer) getSlotIdMethod.invoke(null, subId);
                    phoneIds[i] = phoneId;
                    slotIds[i] = slotId;
                }
                // Phone ids default to 0 and 1 whenever at least one subscription is active; the
                // branches below overwrite them only for the slots actually found.
                firstPhoneId = 0;
                secondPhoneId = 1;
                // order the active subscriptions by their slot
                if (subIds.length == 2) {
                    if (slotIds[0] == 0) {
                        firstSubId = subIds[0];
                        secondSubId = subIds[1];
                        firstPhoneId = phoneIds[0];
                        secondPhoneId = phoneIds[1];
                        firstSlotId = slotIds[0];
                        secondSlotId = slotIds[1];
                        if (DeviceUtils.isPhoneIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                            secondPhoneId = secondSubId;
                        } else if (DeviceUtils.isSlotIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                            secondPhoneId = secondSubId;
                            firstSlotId = firstSubId;
                            secondSlotId = secondSubId;
                        }
                    } else if (slotIds[0] == 1) {
                        firstSubId = subIds[1];
                        secondSubId = subIds[0];
                        firstPhoneId = phoneIds[1];
                        secondPhoneId = phoneIds[0];
                        firstSlotId = slotIds[1];
                        secondSlotId = slotIds[0];
                        if (DeviceUtils.isPhoneIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                            secondPhoneId = secondSubId;
                        } else if (DeviceUtils.isSlotIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                            secondPhoneId = secondSubId;
                            firstSlotId = firstSubId;
                            secondSlotId = secondSubId;
                        }
                    }
                }
                // A single subscription fills only the side matching its slot, so the other side
                // keeps sub id -1.
                if (subIds.length == 1) {
                    if (slotIds[0] == 0) {
                        firstSubId = subIds[0];
                        firstPhoneId = phoneIds[0];
                        firstSlotId = slotIds[0];
                        if (DeviceUtils.isPhoneIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                        } else if (DeviceUtils.isSlotIdMatchesSubId()) {
                            firstPhoneId = firstSubId;
                            firstSlotId = firstSubId;
                        }
                    } else if (slotIds[0] == 1) {
                        secondSubId = subIds[0];
                        secondPhoneId = phoneIds[0];
                        secondSlotId = slotIds[0];
                        if (DeviceUtils.isPhoneIdMatchesSubId()) {
                            secondPhoneId = secondSubId;
                        } else if (DeviceUtils.isSlotIdMatchesSubId()) {
                            secondPhoneId = secondSubId;
                            secondSlotId = secondSubId;
                        }
                    }
                }
                // Only the first subscription's ids are logged.
                Loger.d(TAG, "subId:" + subIds[0] + ",phoneId:" + phoneIds[0] + ",slotId:" + slotIds[0]);

                // Every branch yields sub_id except the one where isSmsColumnQueryable accepts
                // sim_slot.
                if (DeviceUtils.isPhoneIdMatchesSubId()) {
                    subIdKey = "sub_id";
                } else if (isSmsColumnQueryable(context, "SIM_SLOT", "sim_slot")) {
                    subIdKey = "sim_slot";
                } else if (isSmsColumnQueryable(context, "SUB_ID", "sub_id")) {
                    subIdKey = "sub_id";
                } else {
                    subIdKey = "sub_id";
                }

                // The pending column is pending_phone_id only when pending_sub_id is rejected and
                // pending_phone_id is accepted; otherwise it is pending_sub_id.
                if (isSmsColumnQueryable(context, "SUB_ID", "pending_sub_id")) {
                    pendingSubIdKey = "pending_sub_id";
                } else if (isSmsColumnQueryable(context, "PHONE_ID", "pending_phone_id")) {
                    pendingSubIdKey = "pending_phone_id";
                } else {
                    pendingSubIdKey = "pending_sub_id";
                }
            }
        } catch (Error e) {
            throw e;
        } catch (Exception e1) {
            throw e1;
        }
    }

    @Override
    public void initialize(Context context) {
    }

    private static boolean isBaseDualSimSupported() {
        return DualSimUtil.getSmsSimIdColumn();
    }

    /**
     * Looks up the TelephonyManager once and caches it in the instance field below.
     */
    private Object getTelephonyService() throws Exception {
        if (telephonyService == null) {
            telephonyService = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyService;
    }

    Object telephonyService = null;

    /**
     * Returns null when the lookup throws, and callers use the result directly.
     */
    private TelephonyManager getTelephonyManager() {
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = (TelephonyManager) GoogleFiveOneApi.this.getTelephonyService();
        } catch (Exception ex) {
        }

        return telephonyManager;
    }

    /**
     * Any sub id other than the two known ones falls back to the first phone id. For example, with
     * first sub 3/phone 0 and second sub 5/phone 1, sub 5 gives 1 and sub 7 gives 0.
     */
    protected int subIdToPhoneId(int subId) {
        return subId == firstSubId ? firstPhoneId : subId == secondSubId ? secondPhoneId : firstPhoneId;
    }

    /**
     * Reverse of subIdToPhoneId with the same fallback, so an unknown phone id yields firstSubId,
     * which is -1 when slot 0 held no subscription.
     */
    protected int phoneIdToSubId(int simId) {
        return simId == firstPhoneId ? firstSubId : simId == secondPhoneId ? secondSubId : firstSubId;
    }

    /**
     * Returns null when the reflective lookup fails.
     */
    @Override
    public SmsManager getSmsManager(Context context, int simId) {
        SmsManager smsMgr = null;
        int subId = phoneIdToSubId(simId);
        try {
            smsMgr = (SmsManager) getSmsManagerForSubIdMethod.invoke(null, subId);
        } catch (Exception e) {
        }
        return smsMgr;
    }

    @Override
    public String getSimExtraKey() {
        return "subscription";
    }

    /**
     * Tries the per-subscription SmsManager first. If that throws for any reason, it retries by
     * switching the default SMS subscription. If the retry also throws, sentIntents is handed to
     * reportSendFailure.
     */
    @Override
    public void sendMultipartText(Context context, SmsManager defaultManager, String destmb, String address, ArrayList msgs,
                                  ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        int subId = phoneIdToSubId(simId);
        try {
            SmsManager smsMgr = (SmsManager) getSmsManagerForSubIdMethod.invoke(null, subId);
            sendMultipartTextMethod.invoke(smsMgr, destmb, address, msgs, sentIntents, deliveryIntents);
        } catch (Exception ex) {
            ex.printStackTrace();
            String detail = ",detail:" + Log.getStackTraceString(ex).replace("\n", "<br>");
            String info = "simId:" + simId + ", subId:" + subId + ",board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getCommonParams() + detail;
            int newSubId = phoneIdToSubId(simId);
            int defaultSubId = getDefaultSmsSubId();
            try {
                sendMultipartTextWithSwitch(context, defaultManager, destmb, address, msgs, sentIntents, deliveryIntents, simId);
            } catch (Exception e) {
                Loger.e(TAG, "", e);
                String detail1 = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
                String info1 = "simId:" + simId + ", curSubId:" + newSubId + ", defaultSubId:" + defaultSubId + ",board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getCommonParams() + detail1;
                reportSendFailure(sentIntents);
            }
        }
    }

    /**
     * Sends through the default manager. When the target subscription is not the default, it
     * switches the default and polls every 200 ms, for at most 15 polls, until the platform
     * reports the new default. Then it sends and switches back. If the default has not switched
     * by then, it switches back and throws, so the send fails.
     */
    public void sendMultipartTextWithSwitch(Context context, SmsManager defaultManager, String destmb, String address, ArrayList msgs,
                                            ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        int subId = phoneIdToSubId(simId);
        int defaultSubId = getDefaultSmsSubId();
        if (subId == defaultSubId) {
            defaultManager.sendMultipartTextMessage(destmb, address, msgs, sentIntents, deliveryIntents);
        } else {
            // switch the default SMS subscription, send, then switch back
            int polls = 0;
            // The set call is repeated on every poll, not issued once. A failing set is rethrown
            // as IllegalStateException, which sendMultipartText catches.
            do {
                try {
                    setDefaultSmsSubIdMethod.invoke(getSubscriptionManager(), subId);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            } while (getDefaultSmsSubId() != subId && ++polls < 15);
            if (getDefaultSmsSubId() != subId) {
                setDefaultSmsSubId(defaultSubId);
                throw new IllegalStateException("default SMS subscription not switched to " + subId);
            }
            defaultManager.sendMultipartTextMessage(destmb, address, msgs, sentIntents, deliveryIntents);
            // The previous default is restored as soon as the send call returns.
            setDefaultSmsSubId(defaultSubId);
        }
    }

    /**
     * All three SIM-id column getters return the same key chosen in setUp.
     */
    @Override
    public String getSubIdColumn() {
        return subIdKey;
    }

    @Override
    public String getSimIdColumn() {
        return subIdKey;
    }

    @Override
    public String getCursorSimIdColumn() {
        return subIdKey;
    }

    /**
     * The app's SIM ids are phone ids. They are 0 and 1 by default once any subscription was
     * found, and -1 otherwise.
     */
    @Override
    public int getSim1Id() {
        return firstPhoneId;
    }

    @Override
    public int getSim2Id() {
        return secondPhoneId;
    }

    /**
     * Wrapping the intent in an Object[] makes it the single argument of the static call. Returns
     * null after logging when the call fails.
     */
    @Override
    public SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage[] messages = null;
        try {
            Object[] pdus = new Object[]{intent};
            messages = (SmsMessage[]) getMessagesFromIntentMethod.invoke(null, pdus);
        } catch (Exception ex) {
            Loger.e(TAG, "", ex);
        }
        return messages;
    }

    /**
     * Returns null after printing the trace when from(Context) fails.
     */
    private static Object getSubscriptionManagerFrom(Context context) {
        Object ret = null;
        try {
            ret = subscriptionManagerFromMethod.invoke(null, context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    private Object getSubscriptionManager() {
        return getSubscriptionManagerFrom(appContext);
    }

    /**
     * Returns 0 when the reflective call throws.
     */
    protected int getDefaultSmsSubId() {
        int mDefaultSmsSubId = 0;
        try {
            mDefaultSmsSubId = (int) getDefaultSmsSubIdMethod.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mDefaultSmsSubId;
    }

    protected void setDefaultSmsSubId(int mDefaultSmsSubId) {
        try {
            setDefaultSmsSubIdMethod.invoke(getSubscriptionManager(), mDefaultSmsSubId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When DeviceUtils reports a sub-id extra, the raw extra is returned without mapping: first
     * under the DualSimUtil API's key, then "subscription", then "sub_id", and -1 if none is
     * present. Otherwise the extra, or the current default SMS sub when it is absent, is mapped to
     * a phone id.
     */
    @Override
    public int getSimIdFromMessage(SmsMessage sms, Intent intent) {
        int phoneId = -1;
        if (DeviceUtils.hasSubIdExtra()) {
            phoneId = intent.getIntExtra(DualSimUtil.getDualSimApi().getSubIdKey(), -1);
            if (phoneId == -1) {
                phoneId = intent.getIntExtra("subscription", -1);
            }
            if (phoneId == -1) {
                phoneId = intent.getIntExtra("sub_id", -1);
            }
        } else {
            int defaultId = getDefaultSmsSubId();
            try {
                phoneId = subIdToPhoneId(intent.getIntExtra(getSubIdKey(), defaultId));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return phoneId;
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        return 0;
    }

    /**
     * The pending column chosen in setUp is what the base class receives as the SMS SIM-id column.
     */
    @Override
    public String getSmsSimIdColumn() {
        return pendingSubIdKey;
    }

    /**
     * Same lookup as getSimIdFromMessage, except that without DeviceUtils' flag a missing extra
     * gives -1 instead of the default SMS subscription.
     */
    @Override
    public int getSimIdFromPdu(GenericPdu msg, Intent intent) {
        int phoneId = -1;
        if (DeviceUtils.hasSubIdExtra()) {
            phoneId = intent.getIntExtra(DualSimUtil.getDualSimApi().getSubIdKey(), -1);
            if (phoneId == -1) {
                phoneId = intent.getIntExtra("subscription", -1);
            }
            if (phoneId == -1) {
                phoneId = intent.getIntExtra("sub_id", -1);
            }
        } else {
            int subId = intent.getIntExtra(DualSimUtil.getDualSimApi().getSubIdKey(), -1);
            if (subId != -1) {
                phoneId = subIdToPhoneId(subId);
            }
        }
        return phoneId;
    }

    /**
     * When SmsCompat.isLollipopMr1() is false, it switches the default data subscription to the
     * target and then calls the legacy feature call. Otherwise it returns 0 if the MMS network
     * callback already reports AVAILABLE, and 2 after issuing a new request.
     */
    @Override
    public int startUsingNetworkFeature(ConnectivityManager connMgr, int type,
                                        String feature, int phoneId) {
        Loger.i(TAG, "startUsingNetworkFeature simId=" + phoneId);

        int result = 0;
        if (!SmsCompat.isLollipopMr1()) {
            // A phone id of -1 skips the switch. The earlier data sub is saved only when a switch
            // happens, so stopUsingNetworkFeature knows what to restore.
            if (phoneId != -1) {
                int currentSubId = getDefaultDataSubId();
                int subId = phoneIdToSubId(phoneId);
                if (currentSubId != subId) {
                    setDefaultDataSubId(subId);
                    savedDataSubId = currentSubId;
                }
            }

            result = connMgr.startUsingNetworkFeature(type, feature);
        } else {
            NetworkState state = requestAvailableNetwork(connMgr);
            if (state == NetworkState.AVAILABLE) {
                result = 0;
            } else {
                result = 2;
            }
        }

        return result;
    }

    /**
     * A new request is made only when the shared callback is not AVAILABLE. The first call
     * therefore returns NONE, and a later call can return AVAILABLE once onAvailable has fired.
     */
    private NetworkState requestAvailableNetwork(ConnectivityManager connMgr) {
        NetworkState state = NetworkState.NONE;
        if (networkCallback.getState() == NetworkState.AVAILABLE) {
            state = NetworkState.AVAILABLE;
        } else {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_MMS);
            NetworkRequest request = builder.build();
            // The single shared callback is released first, so it is not registered twice and its
            // state restarts from NONE.
            releaseMmsNetwork(connMgr);
            connMgr.requestNetwork(request, networkCallback);
        }
        return state;
    }

    /**
     * An unregister that throws, for example for a callback that was never registered, is ignored.
     * The state is reset in every case.
     */
    private void releaseMmsNetwork(ConnectivityManager connMgr) {
        try {
            connMgr.unregisterNetworkCallback(networkCallback);
        } catch (Throwable th) {
        }
        networkCallback.mCurrentState = NetworkState.NONE;
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connMgr, int type,
                                       String feature, int subId) {
        int result = 0;
        if (!SmsCompat.isLollipopMr1()) {
            result = connMgr.stopUsingNetworkFeature(type, feature);
            // The saved data sub is restored only if it is still not the default, and is then
            // cleared. For example, saved 3 with default 5 restores 3 and sets the field back to
            // -1.
            if (savedDataSubId != -1 && getDefaultDataSubId() != savedDataSubId) {
                setDefaultDataSubId(savedDataSubId);
                savedDataSubId = -1;
            }
        } else {
            // The newer path only releases the MMS network and always returns -1.
            releaseMmsNetwork(connMgr);
            result = -1;
        }
        return result;
    }

    /**
     * LOSING and LOST come only from the callback, and requestAvailableNetwork treats every state
     * except AVAILABLE as not ready.
     */
    enum NetworkState {
        NONE,
        AVAILABLE,
        LOSING,
        LOST
    }


    private NetworkCallbackListener networkCallback = new NetworkCallbackListener();

    /**
     * Records the latest network event and opens availableCondition on each of them.
     */
    private class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            mCurrentState = NetworkState.AVAILABLE;
            availableCondition.open();
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            mCurrentState = NetworkState.LOSING;
            availableCondition.open();
        }

        @Override
        public void onLost(Network network) {
            mCurrentState = NetworkState.LOST;
            availableCondition.open();
        }

        NetworkCallbackListener() {
            mCurrentState = NetworkState.NONE;
        }

        NetworkState getState() {
            return mCurrentState;
        }

        private NetworkState mCurrentState;
        private final ConditionVariable availableCondition =
                new ConditionVariable();
    }

    @Override
    public boolean isSim1Active() {
        return hasSimCard(getSim1Id());
    }

    @Override
    public boolean isSim2Active() {
        return hasSimCard(getSim2Id());
    }

    /**
     * SIM state listeners are not supported, so adding and removing them does nothing.
     */
    @Override
    public void addCallback(final DualSimUtil.SimStateListener callback) {
    }

    @Override
    public void removeCallback(final DualSimUtil.SimStateListener callback) {
    }

    /**
     * Returns -1 when the reflective call throws.
     */
    private int getDefaultDataSubId() {
        int subId;
        try {
            subId = (Integer) getDefaultDataSubIdMethod.invoke(null);
        } catch (Throwable ex) {
            Loger.e(TAG, "", ex);
            subId = -1;
        }
        return subId;
    }

    /**
     * A failure is logged and otherwise ignored.
     */
    private void setDefaultDataSubId(int subId) {
        try {
            setDefaultDataSubIdMethod.invoke(getSubscriptionManager(), subId);
        } catch (Throwable ex) {
            Loger.e(TAG, "", ex);
        }
    }

    /**
     * The simId is ignored: the number and both operator values come from the default
     * TelephonyManager.
     */
    @Override
    public String getPhoneNumber(int simId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getLine1Number();
    }

    @Override
    public String getNetworkOperator(int simId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getNetworkOperator();
    }

    @Override
    public String getNetworkOperatorName(int simId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * The SIM counts as present when its phone id maps to a subscription found at setup and the
     * default TelephonyManager reports a card.
     */
    private boolean hasSimCard(int simId) {
        TelephonyManager telephonyManager = getTelephonyManager();
        return phoneIdToSubId(simId) != -1 && telephonyManager.hasIccCard();
    }

    /**
     * Synchronized, so setUp runs at most once per process. Both success and failure are cached,
     * because initAttempted is set after either outcome. The report is sent only when setUp got
     * past the version checks, and a failure while reporting is swallowed.
     */
    public static synchronized boolean isDualSimSupported(Context context) {
        if (!initAttempted) {
            try {
                setUp(context);
                initResult = true;
            } catch (Throwable error) {
                initResult = false;
                try {
                    if (reportEnabled) {
                        String detail = ",detail:" + Log.getStackTraceString(error).replace("\n", "<br>");
                        StatsReporter.report("Dualsim_exc_google51", "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getCommonParams() + detail);
                    }
                } catch (Throwable empty) {
                }
            }
            initAttempted = true;
        }
        return initResult;
    }
}
