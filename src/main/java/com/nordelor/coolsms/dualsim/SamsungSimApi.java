/*
 * Adapts a Samsung dual-SIM phone to the app's DualSimApi contract. SIM 1 is id 0 and SIM 2 is id
 * 1, and message rows carry the SIM in a "band" column. Sending, SIM presence and per-SIM
 * telephony data go through SmsSender's default and second TelephonyManager lookups.
 * isKnownDualSimDevice must report support first: the constructor throws otherwise, and only that
 * check runs initReflection, which fills the static Method fields that getMessagesFromIntent
 * invokes. initialize registers a SIM_STATE_CHANGED receiver that pushes both SIM states to every
 * listener added through addCallback.
 */
package com.nordelor.coolsms.dualsim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.SmsSender;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class SamsungSimApi extends DualSimApi
{
    private static final String TAG = "SamSungApi";
    /**
     * Holds the listeners added by addCallback and dropped by removeCallback; the receiver built
     * in setUp walks this list on each SIM state broadcast.
     */
    private ArrayList listeners = new ArrayList();
    private BroadcastReceiver simStateReceiver;
    private IntentFilter simStateFilter;
    /**
     * supported and initialized cache the outcome of isKnownDualSimDevice, so the device probe and
     * reflection lookup run only once per process.
     */
    private static boolean supported;
    private static boolean initialized;
    private static Class smsIntentsClass;

    private static Method messagesMethod;

    private static Method gsmMessagesMethod;
    private static Class[] paramTypes;

    /**
     * Construction fails with a RuntimeException unless the cached device check reports support,
     * so a live instance implies the reflection fields were filled.
     */
    public SamsungSimApi(Context context) throws Exception
    {
        if (!isKnownDualSimDevice(context))
            throw new RuntimeException("not support");
    }

    /**
     * Resolves the hidden Telephony.Sms.Intents class and its two message extractors, each taking
     * one Intent. A missing class or method throws, and isKnownDualSimDevice treats that as
     * unsupported.
     */
    public static void initReflection()
            throws Exception
    {
        smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
        paramTypes = new Class[1];
        paramTypes[0] = Intent.class;
        messagesMethod = smsIntentsClass.getMethod("getMessagesFromIntent", paramTypes);
        gsmMessagesMethod = smsIntentsClass.getMethod("getGsmMessagesFromIntent", paramTypes);
    }

    @Override
    public void initialize(Context context)
    {
        // Must be called once with a Context that outlives the instance, since the receiver stays
        // registered on it.
        setUp(context);
    }

    private void setUp(Context context)
    {
        try
        {
            this.simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            // Each broadcast re-reads both SIM states and passes them to every listener, in the
            // order they were added.
            this.simStateReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context ctx, Intent intent)
                {
                    if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction()))
                    {
                        Iterator iterator = SamsungSimApi.this.listeners.iterator();
                        while (iterator.hasNext())
                            ((DualSimUtil.SimStateListener) iterator.next()).onSimStateChanged(SamsungSimApi.this.isSim1Active(), SamsungSimApi.this.isSim2Active());
                    }
                }
            };
            context.registerReceiver(this.simStateReceiver, this.simStateFilter);
        }
        catch (Throwable e)
        {
            // A failure to build or register the receiver is only logged, so listeners then never
            // hear of SIM changes.
            Loger.e("SamSungApi", "", e);
        }
    }

    @Override
    public String getSimExtraKey()
    {
        return "simnum";
    }

    @Override
    public void sendMultipartText(Context context, SmsManager manager, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId)
    {
        // simId is passed straight to SmsSender; the SmsManager and Context arguments are not used
        // here.
        SmsSender.sendSms(simId, destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }

    @Override
    public String getSubIdColumn()
    {
        return "band";
    }

    @Override
    public String getSimIdColumn()
    {
        return "band";
    }

    @Override
    public String getCursorSimIdColumn()
    {
        return "band";
    }

    @Override
    public int getSim1Id()
    {
        return 0;
    }

    @Override
    public int getSim2Id()
    {
        return 1;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage message, Intent intent)
    {
        return SmsSender.getMessageType(intent);
    }

    @Override
    public int getSimIdFromCursor(Cursor cursor, int idx)
    {
        // Example: idx 3 reads the int in column 3, while idx -1 or -2 looks up the "band" column.
        // If that column is absent, getColumnIndex gives -1 and the method logs and returns -1.
        int i = idx;
        int simId = -1;
        // -1 and -2 select which sim id column to look up
        if (i == -1)
            i = cursor.getColumnIndex(getSimIdColumn());
        else if (i == -2)
            i = cursor.getColumnIndex(getCursorSimIdColumn());
        if (i != -1)
            simId = cursor.getInt(i);
        else
            Loger.e("SamSungApi", "getSimIDFromCursor idx == -1");
        return simId;
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo)
    {
        // Network type 6 maps to 1 (SIM 2) and type 7 maps to 0 (SIM 1); any other type, or a null
        // NetworkInfo, gives -1.
        return networkTypeToSimId(networkInfo);
    }

    @Override
    public boolean isMobileNetwork(NetworkInfo networkInfo)
    {
        // Types 6 and 7 are the per-SIM types that networkTypeToSimId knows, so they count as
        // mobile here; every other type is left to the base class.
        if ((networkInfo.getType() == 6) || (networkInfo.getType() == 7))
            return true;
        return super.isMobileNetwork(networkInfo);
    }

    @Override
    public String getSmsSimIdColumn()
    {
        return "pend_band";
    }

    @Override
    public Uri getCarriersUri(int simId)
    {
        // Only SIM 2 gets the GSM carriers provider; SIM 1 and any unknown id use the standard
        // carriers URI.
        if (simId == getSim2Id())
            return Uri.parse("content://telephony_gsm/gsm_carriers");
        return Telephony.Carriers.CONTENT_URI;
    }

    @Override
    public int startUsingNetworkFeature(ConnectivityManager connectivityManager, int serviceType, String feature, int simId)
    {
        Loger.i("SamSungApi", "startUsingNetworkFeature simId=" + simId);

        int i;
        // Example: simId 5 matches neither SIM, so i becomes -1 and the request goes straight to
        // the caller's feature.
        if (simId == 0)
        {
            i = connectivityManager.startUsingNetworkFeature(serviceType, "enableCDMAMMS");
        }
        else
        {
            if (simId == 1)
                i = connectivityManager.startUsingNetworkFeature(serviceType, "enableGSMMMS");
            else
                i = -1;
        }
        // Fall back to the requested feature when the SIM specific one is not available
        if (i == -1 || i == 3 || i == 2)
            i = connectivityManager.startUsingNetworkFeature(serviceType, feature);
        return i;
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connectivityManager, int networkType, String feature, int simId)
    {
        int i;
        // Mirrors startUsingNetworkFeature, so the stop call goes to the same feature string the
        // start call chose for that simId.
        if (simId == 0)
        {
            i = connectivityManager.stopUsingNetworkFeature(networkType, "enableCDMAMMS");
        }
        else
        {
            if (simId == 1)
                i = connectivityManager.stopUsingNetworkFeature(networkType, "enableGSMMMS");
            else
                i = -1;
        }
        if (i == -1 || i == 3 || i == 2)
            i = connectivityManager.stopUsingNetworkFeature(networkType, feature);
        return i;
    }

    @Override
    public boolean isSim1Active()
    {
        TelephonyManager telephonyManager = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
        // A null manager counts as present, so a lookup failure never reports a SIM as missing.
        return telephonyManager != null ? telephonyManager.hasIccCard() : true;
    }

    @Override
    public boolean isSim2Active()
    {
        TelephonyManager telephonyManager = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
        return telephonyManager != null ? telephonyManager.hasIccCard() : true;
    }

    @Override
    public void addCallback(DualSimUtil.SimStateListener simStateListener)
    {
        this.listeners.add(simStateListener);
    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener simStateListener)
    {
        this.listeners.remove(simStateListener);
    }

    @Override
    public SmsMessage[] getMessagesFromIntent(Intent intent)
    {
        SmsMessage[] arrayOfSmsMessage;
        try
        {
            // GSM-specific broadcasts use the GSM extractor and all others use the generic one.
            // Both are static, so the receiver passed to invoke is ignored.
            if ("android.provider.Telephony.GSM_SMS_RECEIVED".equals(intent.getAction()))
                arrayOfSmsMessage = (SmsMessage[]) gsmMessagesMethod.invoke(smsIntentsClass, new Object[]{intent});
            else
                arrayOfSmsMessage = (SmsMessage[]) messagesMethod.invoke(smsIntentsClass, new Object[]{intent});
        }
        catch (Exception e)
        {
            Loger.e("SamSungApi", "", e);
            // Any reflection failure yields null instead of an empty array, so callers must check
            // for null.
            arrayOfSmsMessage = null;
        }
        return arrayOfSmsMessage;
    }

    @Override
    public int getSimIdFromPdu(GenericPdu pdu, Intent intent)
    {
        // Resolution order: a null intent gives -1, a GSM WAP push gives SIM 2 and a "3gpp2" format
        // extra gives SIM 1. After that come the "simSlot" extra, the "subscription" extra, the base
        // class, and finally SIM 1, so a non-null intent never yields -1.
        if (intent == null)
            return -1;
        if ("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(intent.getAction()))
            return getSim2Id();
        if ("3gpp2".equals(intent.getStringExtra("format")))
            return getSim1Id();

        // Extra values are returned unchanged, not mapped through getSim1Id or getSim2Id; for
        // example, simSlot 1 gives 1.
        int i = intent.getIntExtra("simSlot", -1);
        if (i == -1)
        {
            i = intent.getIntExtra("subscription", -1);
            if (i == -1)
            {
                i = super.getSimIdFromPdu(pdu, intent);
                if (i == -1)
                    i = getSim1Id();
            }
        }
        return i;
    }

    /**
     * Synchronized so concurrent first calls run the probe once. A non-Samsung brand skips the
     * probe and keeps supported at its default false. Support also needs a second TelephonyManager
     * and the band column, and any throw during the probe counts as unsupported.
     */
    public static synchronized boolean isKnownDualSimDevice(Context context)
    {
        boolean bool;
        if (initialized)
        {
            bool = supported;
            return bool;
        }
        if (Build.BRAND.equals("samsung"))
        {
            try
            {
                initReflection();
                if ((SmsSender.getSecondTelephonyManager(MmsApp.getApplication()) != null) && (SmsSender.hasBandColumn(context)))
                    supported = true;
                else
                    supported = false;
            }
            catch (Throwable e)
            {
                supported = false;
            }
        }
        initialized = true;
        bool = supported;
        return bool;
    }

    public static int networkTypeToSimId(NetworkInfo networkInfo)
    {
        if ((networkInfo != null))

        {

            if ((networkInfo.getType() == 6))

            {

                return 1;

            }

            if ((networkInfo.getType() == 7))

            {

                return 0;
            }
        }

        return -1;
    }

    @Override
    public String getPhoneNumber(int subId)
    {
        String phoneNumber = null;
        try
        {
            TelephonyManager telephonyManager = null;
            // A subId matching neither SIM leaves the manager null. That failure, like any other,
            // is logged and the method returns null.
            if (subId == getSim1Id())
            {
                telephonyManager = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
            }
            else if (subId == getSim2Id())
            {
                telephonyManager = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
            }
            phoneNumber = telephonyManager.getLine1Number();
        }
        catch (Throwable e)
        {
            Loger.e(TAG, "", e);
        }
        return phoneNumber;
    }

    @Override
    public String getNetworkOperator(int subId)
    {
        String phoneNumber = null;
        try
        {
            TelephonyManager telephonyManager = null;
            // Same SIM selection and failure handling as getPhoneNumber, returning the operator
            // code instead.
            if (subId == getSim1Id())
            {
                telephonyManager = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
            }
            else if (subId == getSim2Id())
            {
                telephonyManager = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
            }
            phoneNumber = telephonyManager.getNetworkOperator();
        }
        catch (Throwable e)
        {
            Loger.e(TAG, "", e);
        }
        return phoneNumber;
    }

    @Override
    public String getNetworkOperatorName(int subId)
    {
        String name = null;
        try
        {
            TelephonyManager telephonyManager = null;
            // Same SIM selection and failure handling as getPhoneNumber, returning the operator's
            // display name.
            if (subId == getSim1Id())
            {
                telephonyManager = SmsSender.getDefaultTelephonyManager(MmsApp.getApplication());
            }
            else if (subId == getSim2Id())
            {
                telephonyManager = SmsSender.getSecondTelephonyManager(MmsApp.getApplication());
            }
            name = telephonyManager.getNetworkOperatorName();
        }
        catch (Throwable e)
        {
            Loger.e(TAG, "", e);
        }
        return name;
    }
}
