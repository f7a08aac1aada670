/*
 * Adapts a MIUI dual-SIM phone to the DualSimApi contract through reflection on MIUI's
 * TelephonyManagerFactory, MultiSimManager and SimInfoManager and on SmsManager.getDefault(int).
 * isAvailable runs initMiui once and caches the result. initMiui records the sim id found for slot
 * 0 and slot 1 in static fields, and every later sim-to-slot mapping, SIM-presence answer and
 * per-SIM SmsManager lookup reads those fields. SIM state callbacks and network-feature calls are
 * no-ops, and per-SIM operator data comes from the single system TelephonyManager.
 */
package com.nordelor.coolsms.sim.dualsim;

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

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MiuiSimApi extends DualSimApi
{
    public static String TAG = "RedMiNoteApi";
    private static Context appContext;
    public static Class smsManagerClass = null;
    public static Class telephonyFactoryClass = null;
    public static Class smsClass = null;
    public static Class intentClass = null;
    public static Class multiSimManagerClass = null;
    public static Class simInfoManagerClass = null;
    private static Method smsManagerDefaultMethod;
    private static Method multiSimInstanceMethod;
    private static Method multiSimCountMethod;
    private static Method telephonyFactoryDefaultMethod;
    private static Method simIdBySlotMethod;
    /**
     * Set once the MIUI factory class loads; isAvailable reports a failed init only when this is
     * true, so devices without that class send no report.
     */
    private static boolean miuiReady;
    private static boolean initDone = false; private static boolean initSuccess = false;
    /**
     * All four stay -1 until initMiui finds a sim id for the matching slot, so -1 marks a slot
     * with no SIM found.
     */
    private static int primarySlotId = -1;
    private static int secondarySlotId = -1;
    private static int primarySimId = -1;
    private static int secondarySimId = -1;

    TelephonyManager telephonyManager = null;

    protected static void initMiui(Context context)
            throws Exception {
        // Falls back to the given context when it has no application context; getTelephonyManager
        // later depends on this field being set.
        appContext = context.getApplicationContext();
        if (appContext == null)
            appContext = context;
        if (!DualSimUtil.getSmsSimIdColumn()) {
            throw new RuntimeException(TAG + " dual sim not support");
        }
        telephonyFactoryClass = Class.forName("miui.telephony.TelephonyManagerFactory");

        miuiReady = true;

        smsManagerClass = SmsManager.class;
        smsManagerDefaultMethod = smsManagerClass.getDeclaredMethod("getDefault", new Class[]{Integer.TYPE});

        telephonyFactoryDefaultMethod = telephonyFactoryClass.getDeclaredMethod("getDefault", new Class[]{Integer.TYPE});

        multiSimManagerClass = Class.forName("miui.telephony.MultiSimManager");
        multiSimInstanceMethod = multiSimManagerClass.getDeclaredMethod("getInstance", new Class[0]);

        multiSimCountMethod = multiSimManagerClass.getDeclaredMethod("getMultiSimCount", new Class[0]);

        Object multiSimManager = multiSimInstanceMethod.invoke(null, new Object[0]);

        // Only probes that the MIUI multi sim API works; the count is not used
        ((Integer)multiSimCountMethod.invoke(multiSimManager, new Object[0])).intValue();

        // These calls only check that both slots' managers can be obtained; any throw here fails
        // the whole init.
        smsManagerDefaultMethod.invoke(null, new Object[] { Integer.valueOf(0) });
        smsManagerDefaultMethod.invoke(null, new Object[] { Integer.valueOf(1) });

        telephonyFactoryDefaultMethod.invoke(null, new Object[] { Integer.valueOf(0) });
        telephonyFactoryDefaultMethod.invoke(null, new Object[] { Integer.valueOf(1) });
        try
        {
            simInfoManagerClass = Class.forName("miui.telephony.SimInfoManager");
            simIdBySlotMethod = simInfoManagerClass.getDeclaredMethod("getSimIdBySlotId", new Class[]{Context.class, Integer.TYPE});
            Object simId = simIdBySlotMethod.invoke(null, new Object[] { appContext, Integer.valueOf(0) });
            if (simId != null)
            {
                // The sim id comes back as a Long and is narrowed to int. A null result leaves
                // both the sim id and slot at -1.
                primarySimId = ((Long)simId).intValue();
                primarySlotId = 0;
            }
            simId = simIdBySlotMethod.invoke(null, new Object[] { appContext, Integer.valueOf(1) });

            if (simId != null)
            {
                secondarySimId = ((Long)simId).intValue();
                secondarySlotId = 1;
            }
            return;
        }
        catch (Exception e)
        {
            // A SimInfoManager failure is wrapped, so isAvailable records the device as
            // unsupported.
            throw new RuntimeException(e);
        }
    }

    private SmsManager getSmsManager(int subId)
    {
        // The simId is first mapped to its slot, because SmsManager.getDefault(int) is called with
        // a slot number. A reflection failure prints the trace and returns null.
        int realSubId = toSlotId(subId);
        SmsManager smsMgr = null;
        try
        {
            smsMgr = (SmsManager)smsManagerDefaultMethod.invoke(null, new Object[] { Integer.valueOf(realSubId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smsMgr;
    }

    protected int mapSimIdToSlot(int simId)
    {
        // An unknown simId falls back to the primary slot. Example: with sim ids 5 and 7, simId 7
        // gives slot 1 and simId 9 gives slot 0.
        if (simId == primarySimId)
            return primarySlotId;
        if (simId == secondarySimId)
            return secondarySlotId;
        return primarySlotId;
    }

    protected int mapSlotToSimId(int slotId)
    {
        // An unknown slot falls back to the primary sim id. Example: slot 1 gives secondarySimId
        // and slot 4 gives primarySimId.
        if (slotId == primarySlotId)
            return primarySimId;
        if (slotId == secondarySlotId)
            return secondarySimId;
        return primarySimId;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public String getSimExtraKey()
    {
        return "slot_id";
    }

    @Override
    public void sendMultipartText(Context context, SmsManager manager, String destinationAddress, String scAddress, ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId)
    {
        // The passed SmsManager is used only when the slot's manager cannot be obtained, and
        SmsManager smsMgr = getSmsManager(simId);
        if (smsMgr == null)
            smsMgr = manager;
        smsMgr.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }

    @Override
    public String getSubIdColumn()
    {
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
        return primarySimId;
    }

    @Override
    public int getSim2Id() {
        return secondarySimId;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage message, Intent intent) {
        int i = -1;
        try {
            // A missing slot_id extra counts as slot 0, so it maps to the primary sim id. A
            // failure such as a null intent prints the trace and leaves -1.
            i = toSimId(intent.getIntExtra(getSimExtraKey(), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo networkInfo)
    {
        // Every network maps to 0, and the feature calls below return 0 without touching
        // ConnectivityManager.
        return 0;
    }

    @Override
    public String getSmsSimIdColumn() {
        return "pending_msg_id";
    }

    @Override
    public int startUsingNetworkFeature(ConnectivityManager connectivityManager, int type, String feature, int simId) {
        return 0;
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connectivityManager, int type, String feature, int simId) {
        return 0;
    }

    @Override
    public boolean isSim1Active() {
        // Presence reflects the sim ids found at init time, not the current SIM state.
        return primarySimId != -1;
    }

    @Override
    public boolean isSim2Active() {
        return secondarySimId != -1;
    }

    @Override
    public void addCallback(DualSimUtil.SimStateListener listener) {
    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener listener) {
    }

    public int toSlotId(int simId)
    {
        return mapSimIdToSlot(simId);
    }

    public int toSimId(int slotId)
    {
        return mapSlotToSimId(slotId);
    }

    private TelephonyManager getTelephonyManager()
    {
        // The system TelephonyManager is fetched once and cached on the instance; it needs
        // initMiui to have set appContext.
        if (this.telephonyManager == null) {
            this.telephonyManager = ((TelephonyManager)appContext.getSystemService("phone"));
        }
        return this.telephonyManager;
    }

    @Override
    public String getPhoneNumber(int subId)
    {
        // Answers from the one system TelephonyManager, whatever subId is passed.
        return getTelephonyManager().getLine1Number();
    }

    @Override
    public String getNetworkOperator(int subId)
    {
        return getTelephonyManager().getNetworkOperator();
    }

    @Override
    public String getNetworkOperatorName(int subId)
    {
        return getTelephonyManager().getNetworkOperatorName();
    }

    /**
     * Synchronized, and initDone is set in finally, so initMiui runs at most once per process even
     * when it throws. Later calls return the cached result.
     */
    public static synchronized boolean isAvailable(Context context) {
        if (initDone)
            return initSuccess;
        try
        {
            initMiui(context);
            initSuccess = true;
        }
        catch (Throwable e) {
            initSuccess = false;
            try {
                if (miuiReady) {
                    // Line breaks in the stack trace become "<br>" so the whole trace fits in one
                    // report field. Any error while reporting is swallowed, so isAvailable still
                    // returns false.
                    String detailInfo = ",detail:" + Log.getStackTraceString(e).replace("\n", "<br>");
                    StatsReporter.report("Dualsim_exc_redminote", "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getDeviceInfo() + detailInfo);
                }
            }
            catch (Throwable e2) {
                // Reporting is best effort
            }
        } finally {
            initDone = true;
        }
        return initSuccess;
    }
}
