/*
 * Shows a Facebook native ad full screen, with a close button and a pulsing highlight. Its data
 * arrives through static fields that prepareAdArgs fills before launch. onCreate moves the pending
 * ad and listener into the displayed slots and clears the pending ones, so each prepared ad serves
 * one launch. The close button and the back button both report onAdClosed with the displayed ad to
 * the listener. onDestroy destroys the native ad and clears the displayed statics.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nordelor.coolsms.R;
import com.facebook.ads.NativeAd;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.lang.ref.WeakReference;

public class MyFullscreenAdActivity extends Activity {

    private Animation okAnimation;
    private View okLightView;
    private static BaseModuleDataItemBean moduleBean;

    private static SdkAdSourceAdWrapper adWrapper;
    private static Object displayedAd;
    private static AdSdkManager.ILoadAdvertDataListener closeListener;
    private static Object pendingAd;
    private static AdSdkManager.ILoadAdvertDataListener pendingListener;
    private CustomeHandler handler;
    private static int pendingType = -1;
    public static final int START_BTN_ANIMATION1 = 0;

    public static void prepareAdArgs(int type, AdSdkManager.ILoadAdvertDataListener listener) {
        pendingType = type;
        pendingListener = listener;
    }


    /**
     * Must be called before starting this activity, since the statics are shared by every instance
     * and are read only in onCreate.
     */
    public static void prepareAdArgs(
            Object ad,
            AdSdkManager.ILoadAdvertDataListener listener,
            BaseModuleDataItemBean bean,
            SdkAdSourceAdWrapper adSdkSourceAdWrapper) {
        moduleBean = bean;
        adWrapper = adSdkSourceAdWrapper;
        pendingAd = ad;
        pendingListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Taking the pending values and nulling them means a second launch without a new prepare
        // shows no ad and notifies no listener.
        displayedAd = pendingAd;
        pendingAd = null;
        closeListener = pendingListener;
        pendingListener = null;
        setContentView(R.layout.fake_fullscreen_fb_ad);

        // Only a NativeAd is bound into the container; any other object leaves it empty.
        if (displayedAd instanceof NativeAd) {
            FacebookNativeAdContainer nativeAdContainer = (FacebookNativeAdContainer) findViewById(R.id.facebook_native_ad);
            nativeAdContainer.initAD(((NativeAd) displayedAd), moduleBean, adWrapper, null);
        }

        okLightView = findViewById(R.id.ok_light);

        okAnimation = AnimationUtils.loadAnimation(this, R.anim.fb_full_ad_ok_anim);
        // The weak reference keeps the repeating delayed messages from holding a finished activity
        // in memory.
        handler = new CustomeHandler(new WeakReference(this));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is notified before finish, so the loader's caller runs while this
                // screen is still closing.
                notifyAdClosed();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the highlight loop 200 ms after each resume; onPause removes all messages to stop
        // it.
        handler.sendEmptyMessageDelayed(START_BTN_ANIMATION1, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        hideOkLight();
    }

    @Override
    public void onBackPressed() {
        try {
            // onAdClosed runs only if super.onBackPressed returns normally; an exception skips the
            // notification.
            super.onBackPressed();
            notifyAdClosed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyAdClosed() {
        if (closeListener != null) {
            closeListener.onAdClosed(displayedAd);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is sent through onBackPressed and consumed, so the listener is told on back
        // as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (displayedAd instanceof NativeAd) {
            ((NativeAd) displayedAd).destroy();
        }
        displayedAd = null;
        closeListener = null;
        adWrapper = null;
    }

    private void hideOkLight() {
        okLightView.clearAnimation();
        okLightView.setVisibility(View.INVISIBLE);
    }

    private void showOkLight() {
        if (okLightView.getVisibility() != View.VISIBLE) {
            okLightView.setVisibility(View.VISIBLE);
        }
        okLightView.startAnimation(okAnimation);
    }

    static class CustomeHandler extends Handler {
        private WeakReference activityRef;

        public CustomeHandler(WeakReference activity) {
            activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each run shows the highlight and schedules the next one in 1500 ms. The loop ends
            // once the activity is gone or finishing.
            if (msg.what == START_BTN_ANIMATION1) {
                MyFullscreenAdActivity activity = (MyFullscreenAdActivity) activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.showOkLight();
                    sendEmptyMessageDelayed(START_BTN_ANIMATION1, 1500);
                }
            }
        }
    }
}
