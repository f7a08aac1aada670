/*
 * Adapts Samsung dual-SIM handsets to the app's DualSimApi by reaching hidden per-SIM telephony
 * and SMS methods through reflection. checkSupported probes once per process and caches the
 * resolved Method objects and both slot ids in static fields. The constructor refuses to build an
 * instance unless that probe succeeded, then reads each slot's ready state. Per-SIM calls map a
 * numeric sim id to the "ID_ZERO" or "ID_ONE" key and fetch that SIM's SmsManager or
 * TelephonyManager through the cached getDefault methods, logging and falling back on failure.
 * After initialize, each SIM_STATE_CHANGED broadcast reloads slot state and notifies the
 * registered listeners.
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
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.SamsungSimCardId;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class GalaxyDuosApi extends DualSimApi {
    /**
     * Cache for checkSupported: once initialized is true, the stored supported value is returned
     * without probing again.
     */
    private static boolean initialized;//是否已经初始化
    private static boolean supported;//是否支持双卡
    private static Class<?> smsMessageClass;
    private static Class<?>[] noParamTypes;
    private static Method simIdentifierMethod;
    private static Class<?> smsManagerClass;
    private static Class<?>[] getDefaultParamTypes;
    private static Method smsManagerGetDefault;
    private static Class smsIntentsClass;
    private static Class<?>[]  intentParamTypes;
    private static Method getMessagesFromIntentMethod;
    private static Class<?> telephonyManagerClass;
    private static Class<?>[]  telephonyParamTypes;
    private static Method telephonyGetDefault;
    /**
     * Numeric slot ids filled by initReflection from SamsungSimCardId; every id comparison in this
     * class is made against these two values.
     */
    private static int slotZeroId;//slot0 id
    private static int slotOneId;//slot1 id
    private IntentFilter simStateFilter;
    private BroadcastReceiver simStateReceiver;
    /**
     * Refreshed by loadSimState, but isSim1Active and isSim2Active read these only when the model
     * is not S6802.
     */
    private boolean slotZeroEnabled;//slot0是否可用
    private boolean slotOneEnabled;//slot1是否可用
    
    /**
     * Listeners notified from the SIM state receiver; duplicates are allowed, so a listener added
     * twice is called twice per broadcast.
     */
    private ArrayList<DualSimUtil.SimStateListener> listeners = new ArrayList<DualSimUtil.SimStateListener>();
    
    /**
     * Callers detect an unsupported device by catching this RuntimeException; loadSimState must
     * run after the check because it needs telephonyGetDefault resolved.
     */
    public GalaxyDuosApi() throws Exception {
        if (!checkSupported()) {
            throw new RuntimeException("not support");
        }
        loadSimState();
    }
    
    /**
     * A slot counts as enabled if its per-SIM TelephonyManager reports SIM_STATE_READY, otherwise
     * if its phone1_on or phone2_on setting is 1. invokeTelephonyBoolean catches its own errors,
     * so the outer catch handles failures from the key lookup or the settings read and then marks
     * both slots enabled.
     */
    private void loadSimState() {
        try {
            slotZeroEnabled = invokeTelephonyBoolean(SamsungSimCardId.getSimCardId("ID_ZERO"));
            if (!slotZeroEnabled) {
                slotZeroEnabled = isPhone1On();
            }
            slotOneEnabled = invokeTelephonyBoolean(SamsungSimCardId.getSimCardId("ID_ONE"));
            if (!slotOneEnabled) {
                slotOneEnabled = isPhone2On();
            }
        } catch (Throwable e) {
            //默认为可用
            slotZeroEnabled = true;
            slotOneEnabled = true;
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
        }
    }
    
    /**
     * Any missing class or method throws here, and checkSupported turns that into supported =
     * false. Both getDefault lookups take the SamsungSimCardId class as their single parameter
     * type.
     */
    private static void initReflection() throws Exception{
        smsMessageClass = Class.forName("android.telephony.SmsMessage");
        noParamTypes = new Class<?>[0];
        simIdentifierMethod = smsMessageClass.getMethod("getSimIdentifier", noParamTypes);
        smsManagerClass = Class.forName("android.telephony.SmsManager");
        
        getDefaultParamTypes = new Class<?>[] {SamsungSimCardId.getSimCardIdClass()};
        smsManagerGetDefault = smsManagerClass.getMethod("getDefault", getDefaultParamTypes);
        
        smsIntentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
        intentParamTypes = new Class<?>[] {Intent.class};
        getMessagesFromIntentMethod = smsIntentsClass.getMethod("getMessagesFromIntent", intentParamTypes);
        
        telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
        telephonyParamTypes = new Class<?>[] {SamsungSimCardId.getSimCardIdClass()};
        telephonyGetDefault = telephonyManagerClass.getMethod("getDefault", telephonyParamTypes);
        
        slotZeroId = SamsungSimCardId.getSimCardIdValue("ID_ZERO");
        slotOneId = SamsungSimCardId.getSimCardIdValue("ID_ONE");
        // A value of -99 from getSimCardIdValue for either key is treated as a failed lookup.
        if (slotZeroId == -99 || slotOneId == -99) {
            throw new RuntimeException("sim id not supported");
        }
    }

    
    @Override
    public void initialize(Context context) {
        // Without this call slot state stays as read at construction and listeners are never
        // notified.
        registerSimReceiver(context);
    }
    
    private void registerSimReceiver(Context context) {
        try {
            simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            simStateReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                        // State is reloaded before notifying so listeners receive current values;
                        // on S6802 the flags passed come straight from the settings instead.
                        loadSimState();
                        for (DualSimUtil.SimStateListener l : listeners) {
                            l.onSimStateChanged(isSim1Active(), isSim2Active());
                        }
                    }
                }
            };
            context.registerReceiver(simStateReceiver, simStateFilter);
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
        }
    }
    
    @Override
    public String getSimExtraKey() {
        // Same key that putSimIdExtra writes.
        return "simId";
    }
    
    //从sim id得到对应的sim key，并直接放入intent中
    @Override
    public void putSimIdExtra(Intent intent, int id) {
        try {
            // Ids matching neither slot leave the intent untouched. A match stores the enum
            // constant, not the int, and the Enum cast selects the Serializable putExtra overload;
            // for example an id equal to the ID_ONE value puts the ID_ONE constant.
            String simKey = null;
            if (SamsungSimCardId.getSimCardIdValue("ID_ZERO") == id) {
                simKey = "ID_ZERO";
            }else if (SamsungSimCardId.getSimCardIdValue("ID_ONE") == id) {
                simKey = "ID_ONE";
            }
            if (simKey == null) {
                return;
            }
            intent.putExtra("simId", (Enum) SamsungSimCardId.getSimCardId(simKey));
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
        }
    }
    
    //发送多部分短信
    @Override
    public void sendMultipartText(Context context, SmsManager smsManager, String destinationAddress,
            String scAddress, ArrayList parts, ArrayList sentintents,
            ArrayList delvintents, int simId) {
        try {
            
            // Any id other than the ID_ONE value, including -1, sends on slot zero.
            String simKey = SamsungSimCardId.getSimCardIdValue("ID_ONE") == simId ? "ID_ONE" : "ID_ZERO";
            Object smsManagerEx = smsManagerGetDefault.invoke(null, 
                    new Object[]{SamsungSimCardId.getSimCardId(simKey)});
            ((SmsManager)smsManagerEx).sendMultipartTextMessage(
                    destinationAddress, scAddress,
                    parts, sentintents, delvintents);
        } catch (Throwable e) {
            // On any failure the message goes through the caller's SmsManager instead, logged only
            // at info level.
            Loger.i(GalaxyDuosApi.class.getSimpleName(), "", e);
            smsManager.sendMultipartTextMessage(destinationAddress, scAddress,
                    parts, sentintents, delvintents);
        }
    }

    //取得存储卡id的列名
    @Override
    public String getSubIdColumn() {
        // The three cursor column getters all return sim_id, while getSmsSimIdColumn returns
        // sim_id2.
        return "sim_id";
    }

    //取得存储卡id的字段名
    @Override
    public String getSimIdColumn() {
        return "sim_id";
    }
    
    //取得存储卡id的列名
    @Override
    public String getCursorSimIdColumn() {
        return "sim_id";
    }
    
    @Override
    public int getSim1Id() {
        // Static values set by checkSupported, which always succeeds before an instance exists.
        return slotZeroId;
    }
    
    @Override
    public int getSim2Id() {
        return slotOneId;
    }
    
    //从SMS消息得到sim id
    @Override
    public int getSimIdFromMessage(SmsMessage message, Intent intent) {
        int simId = -1;
        try {
            // getSimIdentifier is reached by reflection on the message; any failure, including a
            // null result on unboxing, leaves -1.
            simId = (Integer)simIdentifierMethod.invoke(message, new Object[0]);
        } catch (Exception e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), Loger.getStackTraceString(e));
        }
        return simId;
    }
    
    //从MMS消息得到sim id
    @Override
    public int getSimIdFromPdu(com.nordelor.google.android.mms.pdu.GenericPdu pdu, Intent intent) {
        // Order of precedence: a null intent gives -1; a WAP_PUSH_GSM_RECEIVED action or "3gpp2"
        // format gives the slot-one id; then the simSlot extra, the subscription extra and the
        // parent's lookup, each returned as-is; the slot-zero id if all are -1.
        int simId = -1;
        if (intent == null) {
            return -1;
        }
        if ("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(intent.getAction())) {
            return getSim2Id();
        }
        if ("3gpp2".equals(intent.getStringExtra("format"))) {
            //这是CDMA的MMS消息
            return getSim2Id();
        }
        simId = intent.getIntExtra("simSlot", -1);
        if (simId == -1) {
            simId = intent.getIntExtra("subscription", -1);
            if (simId == -1) {
                simId = super.getSimIdFromPdu(pdu, intent);
                if (simId == -1) {
                    return getSim1Id();
                }
            }
        }
        return simId;
    }

    @Override
    public int getSimIdFromCursor(Cursor cursor, int idx) {
        // idx -1 and -2 are sentinels asking for a lookup by column name; both names are sim_id
        // here. A missing column is logged and yields -1.
        if (idx == -1) {
            idx = cursor.getColumnIndex(getSimIdColumn());
        } else if (idx == -2) {
            idx = cursor.getColumnIndex(getCursorSimIdColumn());
        }
        if (idx != -1) {
            return cursor.getInt(idx);
        } else {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "getSimIDFromCursor idx == -1");
        }
        return -1;
    }

    //取得数据连接使用的sim id
    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
        // Example: type 11 gives slotOneId and type 2 gives slotZeroId; any other type, or null,
        // falls back to the persist.sys.dataprefer.simid property, defaulting to the slot-zero id.
        int simId = getSimIdForNetwork(networkInfo);
        if (simId == -1) {
            simId = SystemProperties.getInt("persist.sys.dataprefer.simid"
                    , getSim1Id());
        }
        return simId;
    }

    //网络类型11也视为支持
    @Override
    public boolean isMobileNetwork(NetworkInfo networkInfo) {
        // networkInfo must be non-null because getType is called on it directly.
        if (networkInfo.getType() == 11) {
            return true;
        }
        
        return super.isMobileNetwork(networkInfo);
    }

    //取得存储卡id的字段名
    @Override
    public String getSmsSimIdColumn() {
        return "sim_id2";
    }

    //开启使用数据连接
    @Override
    public int startUsingNetworkFeature(ConnectivityManager cm,
            int networkType, String feature, int simId) {
        int what = -1;
        Loger.i(GalaxyDuosApi.class.getSimpleName(), "startUsingNetworkFeature simId=" + simId);
        // For slot one, network type 10 is tried first. Only when that returns 2 or 3 is the call
        // repeated with the caller's type, and the second result is returned; all other ids use
        // the caller's type once.
        if (simId == slotOneId) {
            what = cm.startUsingNetworkFeature(10, feature);
            if (what == 3 || what == 2) {
                what = cm.startUsingNetworkFeature(networkType, feature);
            }
        } else {
            what = cm.startUsingNetworkFeature(networkType, feature);
        }
        
        return what;
    }

    //关闭使用数据连接
    @Override
    public int stopUsingNetworkFeature(ConnectivityManager cm,
            int networkType, String feature, int simId) {
        int what = -1;
        // Mirrors startUsingNetworkFeature so a feature is stopped on the same network type it was
        // started on.
        if (simId == slotOneId) {
            what = cm.stopUsingNetworkFeature(10, feature);
            if (what == 3 || what == 2) {
                what = cm.stopUsingNetworkFeature(networkType, feature);
            }
        } else {
            what = cm.stopUsingNetworkFeature(networkType, feature);
        }
        return what;
    }
    
    @Override
    public boolean isSim1Active() {
        // On S6802 the settings flag is read on every call and the cached fields are ignored.
        if (isGalaxyDuos()) {
            return isPhone1On();
        }
        return slotZeroEnabled;
    }

    @Override
    public boolean isSim2Active() {
        if (isGalaxyDuos()) {
            return isPhone2On();
        }
        return slotOneEnabled;
    }

    
    @Override
    public void addCallback(DualSimUtil.SimStateListener l) {
        listeners.add(l);        
    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener l) {
        // ArrayList.remove drops only the first matching occurrence.
        listeners.remove(l);        
    }
    
    @Override
    public SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage[] messages = null;
        try {
            // getMessagesFromIntent is static, so the receiver argument to invoke is ignored; null
            // is returned on failure and callers must handle it.
            messages = (SmsMessage[])getMessagesFromIntentMethod.invoke(smsIntentsClass, intent);
        } catch (Exception e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
        }
        return messages;
    }

    /**
     * Returns false on any failure, so a reflection error looks the same as a SIM that is not
     * ready.
     */
    private boolean invokeTelephonyBoolean(Object simkey)  {
        boolean rs = false;
        try {
            Object tm = telephonyGetDefault.invoke(null, simkey);
            rs = (Integer) TelephonyManager.class.getMethod("getSimState")
                    .invoke(tm) == TelephonyManager.SIM_STATE_READY;
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
        }
        return rs;
    }
    
    //SIMCARD1是否可用
    public static boolean isPhone1On()
    {
        // The default of 1 means a device without this setting counts the slot as on.
        return Settings.System.getInt(
                MmsApp.getApplication().getContentResolver(), 
                "phone1_on", 1) == 1;
    }
    
    //SIMCARD2是否可用
    public static boolean isPhone2On()
    {
        return Settings.System.getInt(
                MmsApp.getApplication().getContentResolver(), 
                "phone2_on", 1) == 1;
    }

    //判断是否支持双卡系统
    public static synchronized boolean checkSupported(){
        // Synchronized so concurrent first callers run the reflection probe only once.
        if (initialized) {
            return supported;
        }
        
        // Non-Samsung brands are cached as unsupported without attempting reflection.
        if (!Build.BRAND.toLowerCase().contains("samsung")) {
            initialized = true;
            supported = false;
            return supported;
        }
        
        try {
            initReflection();
            supported = true;
        } catch (Throwable e) {
            supported = false;
        }
        
        initialized = true;
        return supported;
    }
    
    //判断是否为GalaxyDuos
    public static boolean isGalaxyDuos() {
        // The only model recognized is one whose model string contains S6802.
        return Build.MODEL.contains("S6802");
    }
    
    //通过NetworkInfo得到simId
    public static int getSimIdForNetwork(NetworkInfo info) {
        // Only types 11 and 2 map to a slot; null or any other type gives -1.
        if (info != null) {
            if (info.getType() == 11) {
                return slotOneId;
            }else if (info.getType() == 2) {
                return slotZeroId;
            }
        }
        return -1;
    }
    
    
    @Override
    public String getPhoneNumber(int simId) {
        try {
            String simKey = null;
            // Ids other than the ID_ONE value default to slot zero; this method and the two
            // operator getters below share this lookup and return null on any failure.
            if (SamsungSimCardId.getSimCardIdValue("ID_ONE") == simId) {
                simKey = "ID_ONE";
            } else {
                simKey = "ID_ZERO";
            }
            Object tm = telephonyGetDefault.invoke(null, 
                    SamsungSimCardId.getSimCardId(simKey));
            String number = (String) TelephonyManager.class.getMethod("getLine1Number")
                    .invoke(tm);
            return number;
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
            return null;
        }
    }
    
    @Override
    public String getNetworkOperator(int simId) {
        try {
            String simKey = null;
            if (SamsungSimCardId.getSimCardIdValue("ID_ONE") == simId) {
                simKey = "ID_ONE";
            } else {
                simKey = "ID_ZERO";
            }
            Object tm = telephonyGetDefault.invoke(null, 
                    SamsungSimCardId.getSimCardId(simKey));
            String name = (String) TelephonyManager.class.getMethod("getNetworkOperator")
                    .invoke(tm);
            return name;
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
            return null;
        }
    }
    
    @Override
    public String getNetworkOperatorName(int simId) {
        try {
            String simKey = null;
            if (SamsungSimCardId.getSimCardIdValue("ID_ONE") == simId) {
                simKey = "ID_ONE";
            } else {
                simKey = "ID_ZERO";
            }
            Object tm = telephonyGetDefault.invoke(null, 
                    SamsungSimCardId.getSimCardId(simKey));
            String name = (String) TelephonyManager.class.getMethod("getNetworkOperatorName")
                    .invoke(tm);
            return name;
        } catch (Throwable e) {
            Loger.e(GalaxyDuosApi.class.getSimpleName(), "", e);
            return null;
        }
    }

}
