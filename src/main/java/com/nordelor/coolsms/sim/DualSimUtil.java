/*
 * Holds process-wide dual-SIM state. The first call of getAdapter, getSubIdColumn or
 * isDualSimEnabled(Context) runs initialize under a static lock, which builds one DualSimDetector
 * and caches its adapter and type code in static fields. Many other public methods forward to
 * these, so they can trigger detection too. initialize also reports through StatsReporter a device
 * that looks multi-SIM to the framework but got no adapter. Once per install, as tracked by
 * SifSettings, it also reports either the detected type or which vendor checks held.
 */
package com.nordelor.coolsms.sim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.sim.dual.asus.AsusApi;
import com.nordelor.coolsms.dualsim.google51.GoogleFiveOneApi;
import com.nordelor.coolsms.sim.dual.google.GoogleLegacySimApi;
import com.nordelor.coolsms.htc.HtcOneSmsApi;
import com.nordelor.coolsms.sim.dual.htc.HtcOneV2SimApi;
import com.nordelor.coolsms.sim.dual.htc.HtcSimHelper;
import com.nordelor.coolsms.htc.HtcSmsApi;
import com.nordelor.coolsms.dualsim.kitkat.CherryKitKatApi;
import com.nordelor.coolsms.i.a.lenovo.LenovoSimAdapter;
import com.nordelor.coolsms.i.a.lenovo.LenovoV2SimApi;
import com.nordelor.coolsms.sim.dualsim.MiuiSimApi;
import com.nordelor.coolsms.i.a.motorola.MotorolaSimAdapter;
import com.nordelor.coolsms.dualsim.mtk.MtkV2Api;
import com.nordelor.coolsms.dualsim.mtk.MtkV3Api;
import com.nordelor.coolsms.sim.oppo.OppoSimApi;
import com.nordelor.coolsms.sim.dual.qcom.QcomSimApi;
import com.nordelor.coolsms.sim.dual.qcom.QcomV2SimApi;
import com.nordelor.coolsms.sim.dual.qcom.QcomV3SimApi;
import com.nordelor.coolsms.dualsim.GalaxyDuosApi;
import com.nordelor.coolsms.dualsim.GalaxyGrandDuosSmsApi;
import com.nordelor.coolsms.dualsim.SamsungDsdsSimHelper;
import com.nordelor.coolsms.dualsim.SamsungNote2SimApi;
import com.nordelor.coolsms.dualsim.SamsungNote3SimApi;
import com.nordelor.coolsms.dualsim.SamsungSimApi;
import com.nordelor.coolsms.sim.vendor.AllViewSimApi;
import com.nordelor.coolsms.sim.vendor.BcmSimApi;
import com.nordelor.coolsms.sim.dual.vendor.VendorSimHelper;
import com.nordelor.coolsms.transaction.settings.SifSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DualSimUtil {
  /**
   * Guarded by lock; once true it is never reset, so initialize does not run again in this
   * process, even when it found no adapter.
   */
  private static boolean initialized = false;
  private static Object lock = new Object();
  /**
   * Type code read back from the adapter's getSimId(); 0 means no adapter, whether because of the
   * preference or because no probe matched.
   */
  private static int simType = 0;

  private static DualSimApi adapter = null;

  /**
   * The adapter is read after the lock is released; it is null when dual SIM is disabled or no
   * adapter was detected.
   */
  public static DualSimApi getAdapter() {
    synchronized (lock) {
      if (!initialized) {
        initialize(MmsApp.getApplication());
      }
    }

    return adapter;
  }

  public static boolean getSubIdColumn() {
    synchronized (lock) {
      if (!initialized) {
        initialize(MmsApp.getApplication());
      }
    }

    return simType != 0;
  }

  /**
   * When this is the first initializing call, detection uses the caller's context instead of the
   * application context.
   */
  public static boolean isDualSimEnabled(Context context) {
    synchronized (lock) {
      if (!initialized) {
        initialize(context);
      }
    }

    return simType != 0;
  }

  private static void initialize(Context context) {
    simType = 0;

    try {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      // With the preference off, initialization completes with simType 0 and no adapter, skipping
      // the detector and all reporting.
      if (!pref.getBoolean("pref_key_enable_dual_sim", true)) {
        initialized = true;
        return;
      }
    } catch (Throwable e) {
    }

    // The detector repeats the preference check and runs the probes; its result is copied only
    // when an adapter was built.
    DualSimDetector dualSimDetector = new DualSimDetector(context);
    DualSimApi api = dualSimDetector.getApi();
    if (api != null) {
      adapter = api;
      simType = api.getSimId();
    }

    // Set before the reporting below, so an exception while reporting still leaves detection
    // marked as done.
    initialized = true;

    // Reports a device that the framework or system properties describe as multi-SIM but for which
    // no adapter was built.
    if (getSmsSimIdColumn() && simType == 0) {
      String msg = "board:" + Build.BOARD + ",model:" + Build.MODEL + "," + StatsReporter.getDeviceInfo();
      StatsReporter.report("Dualsim_model_not_adapted", msg);
    }


    // Reported only once per install
    try {
      // The flag is saved before any report is sent, so a report that throws is not retried on a
      // later start.
      if (!SifSettings.isDualSimChecked(context)) {
        SifSettings.setDualSimChecked(context, true);
        if (simType != 0) {
          String msg = "type:" + simType + ",brand:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT;
          StatsReporter.report("Dualsim_model", msg);
        } else {
          // With no adapter detected, each check below sends its own report when its condition
          // holds, so several reports can go out for one device.
          if (GalaxyGrandDuosSmsApi.isDualSimInited()) {
            StatsReporter.report("Galaxy_grand_duos_compatible", "model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
                
          if (SamsungNote3SimApi.isReady()) {
            StatsReporter.report("Dualsim_cpt_Galaxy_note3", "model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
                
          if (HtcOneSmsApi.isDualSimReady()) {
            StatsReporter.report("HTC_one_dual_sim", "model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          
          if(SamsungDsdsSimHelper.isInitSucceeded()) {
        	  StatsReporter.report("Dualsim_cpt_Galaxy_s_duos", "model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          if(SamsungNote2SimApi.isReady()) {
          	  StatsReporter.report("Dualsim_cpt_Galaxy_note2", "model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          if(QcomSimApi.isQcom()) {
          	  StatsReporter.report("Dualsim_cpt_Qcom", "band:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          if(BcmSimApi.isReportable()) {
        	  StatsReporter.report("Dualsim_cpt_Gilda", "band:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          if(HtcSmsApi.isDualSimReady()) {
        	  StatsReporter.report("Dualsim_cpt_htc", "band:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          if(HtcOneV2SimApi.isHtcOneV2()) {
        	  StatsReporter.report("Dualsim_cpt_htconev2", "band:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }

          if(MtkV3Api.isDualSimReady()) {
        	  StatsReporter.report("Dualsim_cpt_Mtk", "band:" + Build.BRAND + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT);
          }
          
          // The exception is thrown and caught at once only to capture the current call stack;
          // newlines become <br> so the trace fits in one report string.
          if (context == null) {
            try {
              throw new RuntimeException();
            } catch (Throwable tr) {
              String msg = "band:" + Build.BRAND + ",model:" + Build.MODEL + ",tr:" + Log.getStackTraceString(tr).replace("\n", "<br>");
              StatsReporter.report("Dualsim_context_null", msg);
            }    
          }
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Returns the cached code without initializing, so it is 0 until an initializing method has run.
   */
  public static int getSimIdColumn() {
    return simType;
  }

  /**
   * Compared by getCursorSimIdColumn against Build.MODEL after trimming and ignoring case.
   */
  private static String[] modelBlacklist = {
      "HTC T328w",
      "HTC Desire V",
      "HTC T328d",
      "GT-S6102",
      "GT-S6102B",
      "GT-S6102E",
      "GT-S6802",
      "GT-S6802B",
      "Galaxy Ace DUOS",
      "SCH-i589",
      "SCH-i909",
      "SCH-i929",
      "XT800",
      "XT800+",
      "XT800W",
      "XT882",
      "XT928",
      "XT317",
      "Lenovo A60",
      "Lenovo A65",
      "Lenovo A750",
      "Lenovo P700",
      "HUAWEI U8661",
      "S8600",
      "ZTE V889D",
      "ZTE-T U960s",
      "ZTE V970",
      "HS-U8",
      "A5"
  };

  /**
   * Returns true when the trimmed model matches a list entry; for example " XT800 " becomes
   * "XT800" and matches. A null model or no match gives false.
   */
  public static boolean getCursorSimIdColumn() {
    String model = Build.MODEL;
    if (model != null) {
      model = model.trim();
      for (String modelName : modelBlacklist) {
        if (model.equalsIgnoreCase(modelName)) {
          // "A5" only counts on K-Touch devices
          if (model.equals("A5")) {
            return "ktouch".equalsIgnoreCase(Build.BRAND);
          }
          return true;
        }
      }
    }

    return false;
  }

  public static boolean isGsmSmsReceived(Intent intent) {
    return (intent != null) && "android.provider.Telephony.GSM_SMS_RECEIVED".equals(intent.getAction());
  }

  public static boolean isWapPushReceived(Intent intent) {
    return (intent != null) && "android.provider.Telephony.WAP_PUSH_GSM_RECEIVED".equals(intent.getAction());
  }
  
  /** The detected adapter; same as getAdapter(). */
  public static DualSimApi getInstance() {
    return getAdapter();
  }

  /**
   * Like getInstance, this getter and the DualSimApi getters after it through getSimIdKey only
   * forward to getAdapter(), so each can trigger detection.
   */
  public static DualSimApi getApi() {
    return getAdapter();
  }

  public static DualSimApi getDualSimApi() {
    return getAdapter();
  }

  public static DualSimApi getSimInfo() {
    return getAdapter();
  }

  public static DualSimApi getSimColumn() {
    return getAdapter();
  }

  public static DualSimApi getSimIdKey() {
    return getAdapter();
  }

  /** Whether a dual-SIM adapter was detected; same as getSubIdColumn(). */
  public static boolean isDualSim() {
    return getSubIdColumn();
  }

  public static boolean isDualSimSupported() {
    return getSubIdColumn();
  }

  public static boolean isDualSimAvailable() {
    return getSubIdColumn();
  }

  public static boolean isDualSimDevice() {
    return getSubIdColumn();
  }

  /**
   * This overload initializes with the application context, whereas isDualSimEnabled(Context) uses
   * the caller's context.
   */
  public static boolean isDualSimEnabled() {
    return getSubIdColumn();
  }

  /** The detected adapter's type code; same as getSimIdColumn(). */
  public static int getDualSimType() {
    return getSimIdColumn();
  }

  /**
   * Reads the MediaTek flag anew on each call and never triggers detection or consults the cached
   * type.
   */
  public static boolean isGeminiSupported() {
    return getSim1Id();
  }

  public static boolean isSubIdSupported() {
    return getSim2Id();
  }

  /**
   * Accepts only the GSM_SMS_RECEIVED action; a null intent gives false.
   */
  public static boolean shouldHandle(Intent intent) {
    return isGsmSmsReceived(intent);
  }

  public static boolean isDualSimWapPushReceived(Intent intent) {
    return isWapPushReceived(intent);
  }

  public static boolean isKnownDualSimDevice() {
    return isKnownDualSimDevice(MmsApp.getApplication());
  }

  /**
   * Callback receiving one flag for each of two SIM slots.
   */
  public static interface SimStateListener {
	  public void onSimStateChanged(boolean sim1, boolean sim2);
  }

  /**
   * True when MTK_GEMINI_SUPPORT, read by reflection from the MediaTek FeatureOption class, is true.
   * Any failure gives false.
   */
  public static boolean getSim1Id() {
    try {
      Class<?> clazz = Class.forName("com.mediatek.featureoption.FeatureOption");
      Field f = clazz.getField("MTK_GEMINI_SUPPORT");
      return f.getBoolean(clazz);
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * Calling getSubIdColumn first makes sure detection has run before the code from getSimIdColumn,
   * which does not initialize, is compared. A code outside the listed values, such as 1 for the
   * MediaTek adapter, gives false.
   */
  public static boolean getSim2Id() {
    return (getSubIdColumn() && ((getSimIdColumn() == 3) || (getSimIdColumn() == 5) || (getSimIdColumn() == 6) || (getSimIdColumn() == 7) || (getSimIdColumn() == 15) || (getSimIdColumn() == 8) || (getSimIdColumn() == 11) || (getSimIdColumn() == 444) || (getSimIdColumn() == 442) || (getSimIdColumn() == 12) || (getSimIdColumn() == 21) || (getSimIdColumn() == 500) || (getSimIdColumn() == 501) || (getSimIdColumn() == 502) || (getSimIdColumn() == 509) || (getSimIdColumn()==17) || getSimIdColumn()==19 || (getSimIdColumn()==20)));
  }

  /**
   * Runs the probes directly, ignoring the dual-SIM preference and the cached result, and stops at
   * the first one that returns true, because || short-circuits.
   */
  public static boolean isKnownDualSimDevice(Context context) {
    return (GalaxyDuosApi.checkSupported()) || (SamsungSimApi.isKnownDualSimDevice(context)) || (SamsungNote2SimApi.isKnownDualSimDevice(context))
        || (SamsungNote3SimApi.isKnownDualSimDevice(context)) || (MotorolaSimAdapter.isMotorolaDevice()) || (getSim1Id()) 
        || GalaxyGrandDuosSmsApi.isKnownDualSimDevice(context) || HtcOneSmsApi.initHtcOne() || SamsungDsdsSimHelper.isSamsungDualSim(context)|| QcomSimApi.isAvailable(context)
        || MtkV2Api.tryInit(context) || LenovoV2SimApi.initOnce(context) || MtkV3Api.isAvailable(context) || LenovoSimAdapter.isDualSimAvailable(context)
        || VendorSimHelper.isAvailable(context) || BcmSimApi.checkAvailable(context) || AsusApi.isAsusSupported(context) ||QcomV3SimApi.isAvailable(context)
        || QcomV2SimApi.isAvailable(context) || HtcOneV2SimApi.isAvailable(context) 
        || HtcSmsApi.initHtc(context) || HtcSimHelper.isAvailable(context)
        || GoogleLegacySimApi.isAvailable(context) || GoogleFiveOneApi.isDualSimSupported(context)
        || OppoSimApi.checkAvailable(context) || MiuiSimApi.isAvailable(context) 
        || CherryKitKatApi.isDualSimSupported(context) || AllViewSimApi.checkAvailable(context);
  }

  // Probes the framework and system properties in several ways for multi-SIM support
  public static boolean getSmsSimIdColumn() {
    // Each attempt below is wrapped so that a missing class or method, or a call that throws, just
    // leaves result unchanged.
    boolean result = false;
    try {
      Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
      Method method = clazz.getDeclaredMethod("isMultiSimEnabled");
      Method method1 = clazz.getDeclaredMethod("getDefault");
      method.setAccessible(true);
      method1.setAccessible(true);
      result = (Boolean)method.invoke(method1.invoke(null));
    } catch (Throwable ignored) {
    }

    if (!result) {
      try {
        Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
        Method method = clazz.getDeclaredMethod("isMultiSimEnabled");
        method.setAccessible(true);
        // Invoking with a null receiver succeeds only where isMultiSimEnabled is static; otherwise
        // the exception is swallowed.
        result = (Boolean)method.invoke(null);
      } catch (Throwable ignored) {
      }
    }

    try {
      Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
      Method method = clazz.getDeclaredMethod("isMultiSimEnabled");
      Method method1 = clazz.getDeclaredMethod("from", Context.class);
      method.setAccessible(true);
      method1.setAccessible(true);
      result = (Boolean)method.invoke(method1.invoke(null, MmsApp.getApplication()));
    } catch (Throwable ignored) {
    }

    if (!result) {
      try {
        Class<?> clazz = Class.forName("android.telephony.MSimTelephonyManager");
        Method method = clazz.getDeclaredMethod("isMultiSimEnabled");
        Method method1 = clazz.getDeclaredMethod("getDefault");
        method.setAccessible(true);
        method1.setAccessible(true);
        result = (Boolean)method.invoke(method1.invoke(null));
      } catch (Throwable ignored) {
      }

    }

    if (!result) {
      try {
        Class<?> clazz = Class.forName("android.telephony.MSimTelephonyManager");
        Method method = clazz.getDeclaredMethod("isMultiSimEnabled");
        method.setAccessible(true);
        result = (Boolean)method.invoke(null);
      } catch (Throwable ignored) {
      }
    }

    if (!result) {
      try {
        Class<?> clazz = Class.forName("miui.telephony.MultiSimManager");
        Method method = clazz.getDeclaredMethod("getMultiSimCount");
        method.setAccessible(true);
        // A SIM count above 1 counts as multi-SIM; for example a count of 2 gives true.
        result = ((Number)method.invoke(null)).intValue() > 1;
      } catch (Throwable ignored) {
      }
    }

    if (!result) {
      try {
        Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
        Method method = clazz.getDeclaredMethod("isMultiSim");
        method.setAccessible(true);
        result = (Boolean)method.invoke(null);
      } catch (Throwable ignored) {
      }
    }

    if (!result) {
      // Only the values dsds, dsda or tsts set result to true; any other value leaves it false and
      // the next property is tried.
      String multiSimProperty = SystemProperties.get("persist.multisim.config");
      if (multiSimProperty != null) {
        result = multiSimProperty.equals("dsds") || multiSimProperty.equals("dsda") || multiSimProperty.equals("tsts");
      }
    }
    
    if (!result) {
      String multiSimProperty = SystemProperties.get("persist.radio.multisim.config");
      if (multiSimProperty != null) {
        result = multiSimProperty.equals("dsds") || multiSimProperty.equals("dsda") || multiSimProperty.equals("tsts");
      }
    }

    return result;
  }
}
