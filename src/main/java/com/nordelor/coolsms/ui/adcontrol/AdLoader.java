/*
 * Loads one ad for a position through the ad SDK, then shows it or tells the caller it is done
 * through LoadCallback. A Facebook native ad is shown in MyFullscreenAdActivity and an AdMob
 * interstitial is shown directly. Each load call wraps the caller's callback in OnceCallback, so
 * the timeout, failure, skip and close paths together reach the caller once. The shared loading
 * flag decides which of the timer and the SDK listener wins, since whichever sets it first makes
 * the other stand down. A subscription or the no-ads purchase sends the caller straight to the
 * callback, and showLoadedAd displays an ad kept by an earlier silent load.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.store.activity.LocalThemeDetailActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;
import com.nordelor.coolsms.ui.store.activity.ThemeDetailsActivity;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;
import com.evrotia.commerce.thread.AdSdkThreadExecutorProxy;

import java.util.List;

public class AdLoader {
    /**
     * Set only when ad info of type 2 is accepted; showLoadedAd reads it, so that method needs
     * such a load to have happened first.
     */
    private AdModuleInfoBean moduleInfo;
    private Activity activity;
    private int adPosition;
    private long startTime;
    private Object adObject;
    private List<SdkAdSourceAdWrapper> adWrappers;
    private BaseModuleDataItemBean moduleDataItem;
    /**
     * Acts as a settled flag. The timer sets it to true when it fires, and accepting ad info sets
     * it to true too. Once it is true, later ad info is ignored and the timer skips the callback.
     * It is cleared on close, on failure and on any empty result.
     */
    private boolean loading = false;
    private LoadCallback callback;
    private AdSdkManager.ILoadAdvertDataListener adListener;
    /**
     * When true, no progress is shown and an accepted ad is not displayed automatically; the ad
     * stays in adObject for showLoadedAd.
     */
    private boolean silent = false;

    public AdLoader(Activity activity, int adPosition) {
        this.activity = activity;
        this.adPosition = adPosition;
    }

    // Off once the no-ads purchase (NoAdsPurchaseActivity) has been made.
    private boolean adsEnabled = !SharedPrefsHelper.getCommonPreferences(MmsApp.getApplication())
            .getBoolean("key_google_query_result", false);

    /**
     * Sets silent before delegating, because load reads it for the progress check and inside the
     * listener. The timeout of 0 means no timer, so the caller is released only by SDK events.
     */
    public void load(LoadCallback callback, Integer[] moduleIds, boolean silent) {
        this.silent = silent;
        this.load(callback, moduleIds, 0);
    }


    /**
     * The default 5000 ms timeout means that if nothing settles within 5 s, progress is dismissed
     * and the caller's onLoaded runs.
     */
    public void load(LoadCallback callback, Integer[] moduleIds) {
        this.load(callback, moduleIds, 5000);
    }

    /**
     * Used by the timer path; it also resets silent so the next load starts non-silent.
     */
    private void notifyCallback(LoadCallback callback) {
        if (callback != null) {
            callback.onLoaded();
            silent = false;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread.
     */
    public void load(LoadCallback callback, Integer[] moduleIds, long timeout) {
        this.callback = new OnceCallback(callback);
        // A subscriber skips the SDK entirely: the callback fires at once and the wrapper is
        // dropped.
        boolean svip = SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly");
        if (svip) {
            this.callback.onLoaded();
            silent = false;
            loading = false;
            this.callback = null;
            return;
        }
        // adsEnabled is read once when the loader is built, so a purchase made after construction
        // is not seen by this instance.
        if (!adsEnabled) {
            if (this.callback != null) {
                this.callback.onLoaded();
                silent = false;
                loading = false;
            }
            return;
        }
        // Worked case with timeout 5000. If ad info is accepted at 3 s, loading is already true at
        // 5 s, so the timer only dismisses progress. If nothing arrives, the timer sets loading
        // and releases the caller, and info arriving at 6 s is then ignored.
        if (timeout > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (!loading) {
                        loading = true;
                        notifyCallback(AdLoader.this.callback);
                    }

                }
            }, timeout);
        }
        if (!silent) {
            showProgress();
        }
        startTime = SystemClock.uptimeMillis();

        AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(
                MmsApp.getApplication(),
                adPosition,
                null,
                new AdSdkManager.ILoadAdvertDataListener() {
                    @Override
                    public void onAdInfoFinish(boolean isSuccess, final AdModuleInfoBean info) {
                        // The timer already settled this load, so a late result is dropped.
                        if (loading) {
                            return;
                        }
                        // Only ad type 2 goes down the display path; null info or any other type
                        // is handled in the else branch.
                        if (info != null && info.getAdType() == 2) {
                            moduleInfo = info;
                            loading = true;
                            // The listener is kept so MyFullscreenAdActivity can call onAdClosed
                            // on it, which is how the caller gets released after a native ad.
                            adListener = this;
                            // The rest touches views and activities, so it is posted to the main
                            // thread.
                            AdSdkThreadExecutorProxy.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    moduleDataItem = info.getModuleDataItemBean();
                                    dismissProgress();
                                    SdkAdSourceAdInfoBean sdkAdSourceAdInfoBean = info.getSdkAdSourceAdInfoBean();
                                    // With no ad source info, loading is cleared and the caller is
                                    // released, leaving the loader reusable.
                                    if (sdkAdSourceAdInfoBean == null) {
                                        loading = false;
                                        if (AdLoader.this.callback != null) {
                                            AdLoader.this.callback.onLoaded();
                                        }
                                        return;
                                    }
                                    adWrappers = sdkAdSourceAdInfoBean.getAdViewList();
                                    if (adWrappers == null || adWrappers.isEmpty()) {
                                        loading = false;
                                        if (AdLoader.this.callback != null) {
                                            AdLoader.this.callback.onLoaded();
                                        }
                                        return;
                                    }
                                    // Only the first wrapper is used here; the click and show
                                    // statistics use that same entry.
                                    adObject = adWrappers.get(0).getAdObject();
                                    if (adObject instanceof NativeAd) {
                                        // For a silent load or a gone activity, the ad stays
                                        // cached with loading still true and no callback fires;
                                        // showLoadedAd can display it later.
                                        if (silent || activity == null || activity.isFinishing()) {
                                            return;
                                        }

                                        NativeAd nativeAd = (NativeAd) adObject;
                                        if (nativeAd.isAdLoaded()) {
                                            // Static hand-off: the arguments must be stored before
                                            // the activity starts, because its onCreate takes
                                            // them.
                                            MyFullscreenAdActivity.prepareAdArgs(
                                                    adObject,
                                                    adListener,
                                                    info.getModuleDataItemBean(),
                                                    adWrappers.get(0));
                                            Intent intent = new Intent(MmsApp.getApplication(), MyFullscreenAdActivity.class);
                                            activity.startActivity(intent);
                                            AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(), info.getModuleDataItemBean(), adWrappers.get(0), null);
                                        } else {
                                            loading = false;
                                            if (AdLoader.this.callback != null) {
                                                AdLoader.this.callback.onLoaded();
                                            }
                                        }
                                    } else if (adObject instanceof InterstitialAd) {
                                        if (silent || activity == null || activity.isFinishing()) {
                                            return;
                                        }

                                        InterstitialAd ad = (InterstitialAd) adObject;

                                        if (ad.isLoaded()) {
                                            // The callback is not fired here. onAdClosed releases
                                            // the caller later, and the timer stays quiet because
                                            // loading is true.
                                            ad.show();
                                            AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(), info.getModuleDataItemBean(), adWrappers.get(0), null);
                                        } else {
                                            loading = false;
                                            if (AdLoader.this.callback != null) {
                                                AdLoader.this.callback.onLoaded();
                                            }
                                        }
                                    } else {
                                        // An ad object of any other type is not shown, and the
                                        // caller is released at once.
                                        loading = false;
                                        if (AdLoader.this.callback != null) {
                                            AdLoader.this.callback.onLoaded();
                                        }
                                    }
                                }
                            });
                        } else {
                            if (info != null && info.getAdType() != 2) {
                            }
                            // Here loading stays false, so a pending timer will also fire;
                            // OnceCallback keeps the caller from being notified twice.
                            dismissProgress();
                            if (AdLoader.this.callback != null) {
                                AdLoader.this.callback.onLoaded();
                            }
                            Log.d("DWM", "adModuleInfoBean == null");
                        }
                    }

                    @Override
                    public void onAdImageFinish(AdModuleInfoBean bean) {

                    }

                    @Override
                    public void onAdFail(final int errCode) {
                        // On failure, progress is cleared and loading reset on the main thread
                        // before the caller is released.
                        AdSdkThreadExecutorProxy.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                loading = false;
                                if (AdLoader.this.callback != null) {
                                    AdLoader.this.callback.onLoaded();
                                }
                            }
                        });

                    }

                    @Override
                    public void onAdShowed(Object o) {
                    }

                    @Override
                    public void onAdClicked(Object o) {
                        // Reports the click using the module item and first wrapper cached when
                        // the ad was accepted.
                        AdSdkApi.sdkAdClickStatistic(MmsApp.getApplication(), moduleDataItem, adWrappers.get(0), null);
                    }

                    @Override
                    public void onAdClosed(final Object ad) {
                        // Closing destroys a Facebook interstitial, releases the caller and clears
                        // loading so the loader can be used again.
                        AdSdkThreadExecutorProxy.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                if (ad instanceof com.facebook.ads.InterstitialAd) {
                                    ((com.facebook.ads.InterstitialAd) ad).destroy();
                                }
                                if (AdLoader.this.callback != null) {
                                    AdLoader.this.callback.onLoaded();
                                }
                                loading = false;
                            }
                        });

                    }
                }).filterAdSourceArray(null).build());
    }

    /**
     * Progress is shown only for these three activity types; any other activity gets no indicator,
     * and dismissProgress mirrors the same set.
     */
    private void showProgress() {
        if (activity instanceof ThemeDetailsActivity) {
            ((ThemeDetailsActivity) activity).showProgress();
        } else if (activity instanceof ResourceStoreActivity) {
            ((ResourceStoreActivity) activity).showProgress();
        } else if (activity instanceof LocalThemeDetailActivity) {
            ((LocalThemeDetailActivity) activity).showProgress();
        }
    }

    private void dismissProgress() {
        if (activity instanceof ThemeDetailsActivity) {
            ((ThemeDetailsActivity) activity).dismissProgress();
        } else if (activity instanceof ResourceStoreActivity) {
            ((ResourceStoreActivity) activity).dismissProgress();
        } else if (activity instanceof LocalThemeDetailActivity) {
            ((LocalThemeDetailActivity) activity).dismissProgress();
        }
    }

    public boolean isLoading() {
        return loading;
    }


    /**
     * Shows an ad cached by a silent load. If the ad is not ready, nothing is shown, but loading
     * is still cleared.
     */
    public void showLoadedAd() {
        if (adObject instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) adObject;
            if (nativeAd.isAdLoaded()) {
                MyFullscreenAdActivity.prepareAdArgs(
                        adObject,
                        adListener,
                        moduleInfo.getModuleDataItemBean(),
                        adWrappers.get(0));
                Intent intent = new Intent(MmsApp.getApplication(), MyFullscreenAdActivity.class);
                activity.startActivity(intent);
                AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(), moduleInfo.getModuleDataItemBean(), adWrappers.get(0), null);
            }
        } else if (adObject instanceof InterstitialAd) {
            InterstitialAd ad = (InterstitialAd) adObject;

            if (ad.isLoaded()) {
                ad.show();
                AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(), moduleInfo.getModuleDataItemBean(), adWrappers.get(0), null);
            }
        }
        loading = false;
    }

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Inner class, so each instance belongs to one loader. The called flag lets a wrapper pass
     * onLoaded on at most once.
     */
    public class OnceCallback implements LoadCallback {
        private boolean called = false;
        private LoadCallback delegate;

        public OnceCallback(LoadCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onLoaded() {
            if (!called && delegate != null) {
                called = true;
                delegate.onLoaded();
            }
        }
    }

    /**
     * With no activity, the auto-show paths return early and the progress helpers do nothing.
     */
    public void detachActivity() {
        this.activity = null;
    }
}
