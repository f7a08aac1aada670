/*
 * Chooses one dual-SIM adapter for the device by running a fixed sequence of vendor probes,
 * recording the winning probe as an integer type code and building the matching DualSimApi. The
 * constructor runs detection once; getApi then returns the adapter, or null when the dual-SIM
 * preference is off or no probe matched. A reflective MediaTek check runs first. Then either the
 * vendor chain runs or, where SmsCompat.isKitKatWatch() holds, a separate Google and Qualcomm
 * chain. A final switch maps the code to an adapter, and the code is stored on that adapter
 * through setSimId.
 */
package com.nordelor.coolsms.sim;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.sim.dual.asus.AsusApi;
import com.nordelor.coolsms.i.a.defaults.DefaultSimAdapter;
import com.nordelor.coolsms.dualsim.google51.GoogleFiveOneApi;
import com.nordelor.coolsms.sim.dual.google.GoogleLegacySimApi;
import com.nordelor.coolsms.sim.dual.google.GoogleSimAdapter;
import com.nordelor.coolsms.sim.dual.google.GoogleSubSimHelper;
import com.nordelor.coolsms.htc.HtcOneSmsApi;
import com.nordelor.coolsms.sim.dual.htc.HtcOneV2SimApi;
import com.nordelor.coolsms.sim.dual.htc.HtcSimHelper;
import com.nordelor.coolsms.htc.HtcSmsApi;
import com.nordelor.coolsms.dualsim.kitkat.CherryKitKatApi;
import com.nordelor.coolsms.i.a.lenovo.LenovoSimAdapter;
import com.nordelor.coolsms.i.a.lenovo.LenovoSimApi;
import com.nordelor.coolsms.i.a.lenovo.LenovoV2SimApi;
import com.nordelor.coolsms.sim.dualsim.DualSimHelper;
import com.nordelor.coolsms.sim.dualsim.MiuiSimApi;
import com.nordelor.coolsms.i.a.motorola.MotorolaSimAdapter;
import com.nordelor.coolsms.dualsim.mtk.MtkApi;
import com.nordelor.coolsms.dualsim.mtk.MtkV2Api;
import com.nordelor.coolsms.dualsim.mtk.MtkV3Api;
import com.nordelor.coolsms.sim.oppo.OppoSimApi;
import com.nordelor.coolsms.sim.dual.qcom.QcomSimAdapter;
import com.nordelor.coolsms.sim.dual.qcom.QcomSimApi;
import com.nordelor.coolsms.sim.dual.qcom.QcomSimHelper;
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
import com.nordelor.coolsms.util.SmsCompat;

import java.lang.reflect.Field;

public class DualSimDetector {
  /**
   * Stays null until detect builds an adapter, and remains null when detection is disabled,
   * nothing matches or a constructor throws.
   */
  private DualSimApi api;
  /**
   * Type code of the matching probe; 0 means nothing has matched yet, and every probe in detect is
   * evaluated only while it is still 0.
   */
  private int simType;
  /**
   * Set when the user preference turns dual SIM off; detect then returns before running any probe.
   */
  private boolean disabled;

  /**
   * Returns null rather than a default adapter when no type was detected, so callers must check
   * for null.
   */
  public DualSimApi getApi() {
    return api;
  }

  public DualSimDetector(Context context) {
    simType = 0;
    disabled = false;

    // Detection runs on every construction; DualSimUtil keeps one detector's result in its static
    // fields.
    detect(context);
  }

  // Tries each vendor implementation in turn; the first one that matches decides the type
  private void detect(Context context) {
    simType = 0;
    
    try {
      // The preference defaults to true, so a missing key keeps detection on; an exception while
      // reading it is swallowed and detection proceeds.
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      if (!pref.getBoolean("pref_key_enable_dual_sim", true)) {
        disabled = true;
        return;
      }
    } catch (Throwable e) {
    }
    
    try {
      // On builds without this class or field the lookup throws and the catch leaves simType at 0.
      // When MTK_GEMINI_SUPPORT is true, the code becomes 3 if LenovoSimApi.isLenovoProjectA2()
      // holds and 1 otherwise.
      Class<?> clazz = Class.forName("com.mediatek.featureoption.FeatureOption");
      Field f = clazz.getField("MTK_GEMINI_SUPPORT");
      if (f.getBoolean(clazz)) {
        if (LenovoSimApi.isLenovoProjectA2()) {
          simType = 3;
        } else {
          simType = 1;
        }
      }
    } catch (Exception e) {
    }

    if (!SmsCompat.isKitKatWatch()) {
      // Only codes 1 and 3 from the MediaTek check build an adapter here; with 0 the switch does
      // nothing and the probe chain below takes over.
      if (api == null) {
        try {
          switch (simType) {
              case -1:
                  api = new DefaultSimAdapter();
                  break;
              case 1:
                  api = new MtkApi();
                  break;
              case 3:
                  api = new LenovoSimApi();
          }
          // setSimId stores the type code on the adapter, which is how DualSimUtil recovers it
          // through getSimId.
          if (api != null) {
            api.setSimId(simType);
          }
        } catch (Throwable t) {
          // If the constructor throws, api stays null and resetting the code to 0 lets the probe
          // chain below try the device instead.
          simType = 0;
        }
      }

      // Each probe is evaluated only while simType is 0, because && short-circuits, so the first
      // match wins and later probe methods are not called at all. Moving a line changes which
      // adapter a device gets when several probes succeed. For example, a device passing both the
      // Motorola and a Samsung probe gets code 2, since the Motorola check comes first.
      if ((simType == 0) && (LenovoV2SimApi.initOnce(context))) {
        simType = 14;
      }
      if ((simType == 0) && (MtkV2Api.tryInit(context))) {
        simType = 13;
      }
      if ((simType == 0) && (MotorolaSimAdapter.isMotorolaDevice())) {
        simType = 2;
      }
      if ((simType == 0) && (GalaxyGrandDuosSmsApi.isKnownDualSimDevice(context))) {
        simType = 8;
      }
      if ((simType == 0) && (GalaxyDuosApi.checkSupported())) {
        simType = 5;
      }
      if ((simType == 0) && (SamsungSimApi.isKnownDualSimDevice(context))) {
        simType = 6;
      }
      if ((simType == 0) && (SamsungNote2SimApi.isKnownDualSimDevice(context))) {
        simType = 7;
      }
      if ((simType == 0) && (HtcOneSmsApi.initHtcOne())) {
        simType = 10;
      }
      if ((simType == 0) && (SamsungDsdsSimHelper.isSamsungDualSim(context))) {
        simType = 11;
      }
      if ((simType == 0) && (DualSimHelper.isAvailable(context))) {
        simType = 444;
      }
      if ((simType == 0) && (QcomSimApi.isAvailable(context))) {
        simType = 12;
      }
      if ((simType == 0) && (SamsungNote3SimApi.isKnownDualSimDevice(context))) {
        simType = 15;
      }
      if ((simType == 0) && (MtkV3Api.isAvailable(context))) {
        simType = 16;
      }
      if ((simType == 0) && (LenovoSimAdapter.isDualSimAvailable(context))) {
        simType = 17;
      }
      
      if ((simType == 0) && (VendorSimHelper.isAvailable(context))) {
          simType = 18;
        }
      
      if ((simType == 0) && (BcmSimApi.checkAvailable(context))) {
          simType = 19;
      }
      
      if ((simType == 0) && (AsusApi.isAsusSupported(context))) {
          simType = 20;
      }
      
      if ((simType == 0) && (QcomV3SimApi.isAvailable(context))) {
          simType = 211;
      }
      
      if ((simType == 0) && (QcomV2SimApi.isAvailable(context))) {
          simType = 21;
      }
      
      if ((simType == 0) && (HtcOneV2SimApi.isAvailable(context))) {
          simType = 22;
      }

      if ((simType == 0) && (HtcSmsApi.initHtc(context))) {
        simType = 4;
      }
      if ((simType == 0) && (HtcSimHelper.isAvailable(context))) {
        simType = 9;
      }
      
      if ((simType == 0) && (OppoSimApi.checkAvailable(context))) {
    	  simType = 441;
      }
      
      if ((simType == 0) && (MiuiSimApi.isAvailable(context))) {
    	  simType = 442;
      }
      
      if ((simType == 0) && (CherryKitKatApi.isDualSimSupported(context))) {
    	  simType = 443;
      }
      
      if ((simType == 0) && (AllViewSimApi.checkAvailable(context))) {
    	  simType = 431;
      }
 
    }
    // This branch takes the place of the vendor chain above, which is guarded by the negated test;
    // the MediaTek adapter step was skipped as well, so api is still null here.
    if (SmsCompat.isKitKatWatch()) {
      // The MediaTek type only selects a vendor adapter, so these probes start from 0.
      simType = 0;
      if ((simType == 0) && (GoogleSimAdapter.isAvailable(context))) {
        simType = 502;
      }
      if ((simType == 0) && (GoogleSubSimHelper.isAvailable(context))) {
        simType = 501;
      }
      if ((simType == 0) && (GoogleLegacySimApi.isAvailable(context))) {
        simType = 500;
      }
      if ((simType == 0) && (QcomSimHelper.isAvailable(context))) {
        simType = 509;
      }
      
      if ((simType == 0) && (GoogleFiveOneApi.isDualSimSupported(context))) {
    	  simType = 510;
      }
      
      if ((simType == 0) && (QcomSimAdapter.isAvailable(context))) {
    	  simType = 519;
      }

    }
    // Skipped when the MediaTek step already built an adapter; otherwise it maps the probe's code
    // to its adapter, and a code with no case, such as 0, falls to default and leaves api null.
    if (api == null) {
      try {
        switch (simType) {
            case -1:
                api = new DefaultSimAdapter();
                break;
            case 2:
                api = new MotorolaSimAdapter();
                break;
            case 4:
                api = new HtcSmsApi();
                break;
            case 5:
                api = new GalaxyDuosApi();
                break;
            case 6:
                api = new SamsungSimApi(context);
                break;
            case 7:
                api = new SamsungNote2SimApi(context);
                break;
            case 15:
                api = new SamsungNote3SimApi(context);
                break;
            case 8:
                api = new GalaxyGrandDuosSmsApi();
                break;
            case 9:
                api = new HtcSimHelper();
                break;
            case 10:
                api = new HtcOneSmsApi();
                break;
            case 11:
                api = new SamsungDsdsSimHelper();
                break;
            case 12:
                api = new QcomSimApi();
                break;
            case 211:
                api = new QcomV3SimApi();
                break;
            case 13:
                api = new MtkV2Api();
                break;
            case 14:
                api = new LenovoV2SimApi();
                break;
            case 16:
                api = new MtkV3Api();
                break;
            case 17:
                api = new LenovoSimAdapter();
                break;
            case 18:
                api = new VendorSimHelper();
                break;
            case 19:
                api = new BcmSimApi();
                break;
            case 20:
                api = new AsusApi();
                break;
            case 21:
                api = new QcomV2SimApi();
                break;
            case 22:
                api = new HtcOneV2SimApi();
                break;
            case 501:
                api = new GoogleSubSimHelper();
                break;
            case 500:
                api = new GoogleLegacySimApi();
                break;
            case 441:
                api = new OppoSimApi();
                break;
            case 502:
                api = new GoogleSimAdapter();
                break;
            case 431:
                api = new AllViewSimApi();
                break;
            case 442:
                api = new MiuiSimApi();
                break;
            case 443:
                api = new CherryKitKatApi();
                break;
            case 444:
                api = new DualSimHelper();
                break;
            case 510:
                api = new GoogleFiveOneApi();
                break;
            case 509:
                api = new QcomSimHelper();
                break;
            case 519:
                api = new QcomSimAdapter();
                break;

        default: break;
        }
            if (api != null) {
              api.setSimId(simType);
            }
      } catch (Throwable t) {
          // A constructor that throws leaves api null and the code 0, so getApi reports no
          // dual-SIM support instead of passing the error on.
          simType = 0;
      }
    }
}
}
