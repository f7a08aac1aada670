/*
 * Starts the charge-locker SDK some time after launch, unless SvipUtils reports the yearly
 * subscription. initSDK posts a delayed check on the handler. fetchGoogleAdId reads the
 * advertising id on a ThreadExecutors worker and hands it back to the handler as message 1. The
 * handler's thread then runs initChargeLocker, which calls ChargeLockerAPI.initAPI, sets the
 * static initialized flag and calls a callback if one was registered.
 */
package com.nordelor.coolsms.ui.chargelocker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.evrotia.commerce.dyload.pl.chargelocker.CLProductType;
import com.evrotia.commerce.dyload.pl.chargelocker.ChargeLockerAPI;

public class ChargeLockerController {
    private static ChargeLockerController instance;
    private static Boolean lock = new Boolean(false);
    private static boolean initialized = false;
    private Handler handler;
    private String googleAdId;
    private Context appContext;
    private InitCallback callback;

    private ChargeLockerController(Context context) {
        appContext = context.getApplicationContext();
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so that thread needs one; every SDK setup step then runs on it.
        initHandler();
    }

    public static ChargeLockerController getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ChargeLockerController(context);
            }
        }
        return instance;
    }

    public interface InitCallback {
        public void onInitialized();
    }

    private void initHandler() {
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // A null advertising id is dropped, so the SDK is not set up and
                        // initialized stays false.
                        if(msg.obj != null){
                            googleAdId = (String) msg.obj;
                            initChargeLocker();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    public void initSDK(){
        if (Loger.isD()) {
            Loger.d("ChargeLockerController",
                    "initSDK()");
        }
        // 30*1000 ms is 30 seconds, and the subscription check runs when the delay ends, not when
        // initSDK is called.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!SvipUtils.querySvip(appContext, "com.nordelor.sms.svip.yearly")){
                    fetchGoogleAdId();
                }
            }
        }, 30*1000);
    }

    private void initChargeLocker(){
        if (Loger.isD()) {
            Loger.d("ChargeLockerController",
                    "initChargeLocker()");
        }
        if (handler != null) {
            // Clears every pending post and message, including an initSDK runnable that is still
            // waiting, so that runnable can't start a second setup later.
            handler.removeCallbacksAndMessages(null);
        }
        if (Loger.isD()) {
        }

        if (Loger.isD()) {
            ChargeLockerAPI.setShowLog(appContext, true);
        }
        ChargeLockerAPI.initAPI(appContext, CLProductType.CoolSms, googleAdId,
                MmsApp.getMmsApp().getFirstRunTime(), 0,
                BuyChannelUtil.getInstallChannel(appContext)/*渠道id*/, "51", AppConfig.getUid(), "1");

        //初始化成功后回调
        initialized = true;
        // Only a callback set before this point is called; one set later is never called, so late
        // callers need isInitialized instead.
        if(callback != null){
            callback.onInitialized();
        }
        if (Loger.isD()) {
            Loger.d("ChargeLockerController",
                    "initChargeLocker() finished");
        }
    }
    public boolean isInitialized(){
        return initialized;
    }

    public void setInitCallback(InitCallback cb){
        this.callback = cb;
    }

    private void fetchAdIdAsync() {
        ThreadExecutors.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String googleAdId = PackageUtil.getGoogleAdId(appContext);
                if (Loger.isD()) {
                    Loger.d("ChargeLockerController",
                            "googleAdId = " + googleAdId);
                }
                // Message 1 carries the id to handleMessage, moving the work from the worker
                // thread back to the handler's thread.
                Message msg = handler.obtainMessage(1);
                msg.obj = googleAdId;

                // Initialize the charge locker once the ad id is known
                handler.sendMessage(msg);
            }
        },1);
    }
    /**
     * This public entry skips both the 30 second delay and the subscription check.
     */
    public void fetchGoogleAdId() {
        fetchAdIdAsync();
    }
}
