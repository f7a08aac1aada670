/*
 * Shows one native ad inside this layout, taken from AdSdkApi. refreshAd starts the cycle:
 * getGoogleId creates a main-looper handler once, builds a colon-joined identifier string on a
 * worker thread and posts it back. The handler splits that string, initialises AdSdkApi with the
 * three parts and calls loadNewAd. loadNewAd drops the previous ad and requests a new one, and its
 * listener stores the first returned ad in one of the typed fields before calling showLoadedAd.
 * showLoadedAd posts MSG_SHOW_AD to the same handler, which binds the stored ad into a freshly
 * inflated layout on the main thread, and it tells callbackHandler with LOAD_AD_SUCCESS.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoRegularTextView;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.facebook.ads.NativeAd;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.util.List;

/**
 * After one load result at most one of facebookAd, admobContentAd, appInstallAd and localAd is
 * non-null, because loadNewAd clears all of them and each listener branch sets only one.
 */
public class DownLoadAdLayout extends LinearLayout{

    private View adContainerView;
    private Context mContext;
    /**
     * Created lazily by getGoogleId on the application's main looper and shared by both message
     * codes, so showLoadedAd can only post once getGoogleId has run at least once.
     */
    private Handler googleIdHandler;
    /**
     * MSG_LOAD_GOOGLE_ID and LOAD_AD_SUCCESS share the value 1 without clashing, because the first
     * goes to googleIdHandler and the second to callbackHandler.
     */
    private static int MSG_LOAD_GOOGLE_ID = 1;
    private static int MSG_SHOW_AD = 2;
    private AdInfoBean localAd;

    private KPNetworkImageView iconView;
    private CustomizedRobotoRegularTextView nameView;
    private CustomizedRobotoRegularTextView aboutView;
    private TextView downloadView;
    /**
     * Reset by loadNewAd and set by showLoadedAd, so each load shows at most one ad even if the
     * listener reports more than once.
     */
    private boolean adShown = false;
    private NativeAd facebookAd;
    private NativeContentAd admobContentAd;
    private NativeAppInstallAd appInstallAd;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * The what of the message sent to callbackHandler when showLoadedAd runs with adShown still
     * false.
     */
    public static final int LOAD_AD_SUCCESS = 1;
    /**
     * Kept from the last SDK-type response and used for show and click statistics; loadNewAd does
     * not clear these two fields.
     */
    private BaseModuleDataItemBean moduleBean;
    private SdkAdSourceAdWrapper adWrapper;

    /**
     * Singleton instance built by getInstance; sLock is the monitor for its double-checked
     * creation.
     */
    private static DownLoadAdLayout sInstance;
    private static Boolean sLock = new Boolean(false);

    /**
     * Used only by getInstance; callbackHandler stays null until setHandler is called.
     */
    private DownLoadAdLayout(Context context) {
        super(context);
        mContext = context;
    }

    private Handler callbackHandler;

    /**
     * The given handler receives LOAD_AD_SUCCESS from showLoadedAd.
     */
    public DownLoadAdLayout(Context context, Handler callbackHandler) {
        super(context);
        mContext = context;
        this.callbackHandler = callbackHandler;
    }

    public DownLoadAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public DownLoadAdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Only the context of the first call is kept, and every later call returns that same instance
     * whatever context it passes.
     */
    public static DownLoadAdLayout getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new DownLoadAdLayout(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * Replaces the receiver of LOAD_AD_SUCCESS. It must be non-null before showLoadedAd runs,
     * because that method sends to it without a check.
     */
    public void setHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    private void requestGoogleId() {
        getGoogleId(mContext);
    }

    /**
     * Collects three identifiers off the main thread and hands them to googleIdHandler, which
     * initialises AdSdkApi and starts loadNewAd on the main thread.
     */
    public void getGoogleId(Context context) {
        if (googleIdHandler == null) {
            // Bound to the main looper so that SDK initialisation and every view bind below run on
            // the UI thread, whatever thread sent the message.
            googleIdHandler = new Handler(context.getApplicationContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg != null) {
                        if (msg.what == MSG_LOAD_GOOGLE_ID) {
                            String value = (String) msg.obj;
                            // The split must give exactly three parts or nothing happens. For
                            // example "g:p:u" gives three, but "g:p:" gives two because split
                            // drops trailing empty strings, and a part that contains ':' gives
                            // more than three.
                            String[] array = value.split(":");
                            if (array != null && array.length == 3) {
                                if (Loger.isD()) {
                                    Loger.w("jdoe", array[0] + "+"  +  array[1] + "+" + array[2]);
                                }
                                // Passes the three parts in fixed positions and then loads with
                                // the application context rather than the given one.
                                AdSdkApi.initSDK(MmsApp.getApplication(), MmsApp.getApplication().getPackageName(),
                                        array[0], "59", array[1], array[2], "51", "1");
                                loadNewAd(MmsApp.getApplication());
                            }
                        } else if (msg.what == MSG_SHOW_AD) {
                            if (facebookAd != null) {
                                bindFacebookAd();
                            } else if (admobContentAd != null) {
                                bindAdmobContentAd(admobContentAd);
                            } else if (appInstallAd != null) {
                                bindAdmobAppInstallAd(appInstallAd);
                            } else if (localAd != null) {
                                bindLocalAd();
                            }
                        }
                    }

                }
            };
        }

        ThreadExecutors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String goid = StatisticsManager.getGOID(MmsApp.getApplication());
                String s = PackageUtil.getPackageInfo(MmsApp.getApplication());
                String uidString = AppConfig.getUidString();
                StringBuffer value = new StringBuffer();
                // StringBuffer appends a null goid or uid as the text "null", so the three-part
                // format still holds.
                value.append(goid).append(":").append(s).append(":").append(uidString);
                // Only missing or empty package info stops the cycle, and then no message is sent
                // and no ad is loaded.
                if (s == null || "".equals(s)) {
                    return;
                }

                Message message = Message.obtain();
                message.obj = value.toString();
                message.what = MSG_LOAD_GOOGLE_ID;
                googleIdHandler.sendMessage(message);
            }
        }, 1);
    }

    /**
     * Discards the current ad and requests a new one. The listener may call back on any thread, so
     * binding goes through googleIdHandler.
     */
    public void loadNewAd(final Context context) {
        //destroy old
        if (facebookAd != null) {
            facebookAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        appInstallAd = null;
        admobContentAd = null;
        interstitialAd = null;
        facebookAd = null;
        adView = null;
        localAd = null;
        // Clearing the flag lets the next result reach showLoadedAd's body.
        adShown = false;

        AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(
                context.getApplicationContext(), 2606,
                null, new AdSdkManager.ILoadAdvertDataListener() {

            @Override
            public void onAdInfoFinish(boolean isApiSuccess, AdModuleInfoBean adModuleInfoBean) {
                if (adModuleInfoBean != null) {
                    // Type 2 carries an ad object from a third-party SDK inside a wrapper; any
                    // other type is read as AdSdkApi's own offline ad list.
                    if (adModuleInfoBean.getAdType() == 2) {
                        SdkAdSourceAdInfoBean sdkAdInfoBean = adModuleInfoBean.getSdkAdSourceAdInfoBean();
                        moduleBean = adModuleInfoBean.getModuleDataItemBean();
                        if (sdkAdInfoBean != null && sdkAdInfoBean.getAdViewList() != null
                                && !sdkAdInfoBean.getAdViewList().isEmpty()) {
                            List<SdkAdSourceAdWrapper> list = sdkAdInfoBean.getAdViewList();
                            // Only the first wrapper is used, and it is also kept for the
                            // statistics calls.
                            adWrapper = list.get(0);
                            Object adObject = adWrapper.getAdObject();
                            // An object of any other type is ignored, showLoadedAd is not called,
                            // and callbackHandler gets no message for this load.
                            if (adObject instanceof NativeAd) {
                                facebookAd = (NativeAd) adObject;
                                if (Loger.isD()) {
                                    Loger.w("CallFinishActivity", "试试手气Native广告位FB广告加载成功"+facebookAd.getId());
                                }
                                showLoadedAd();
                            } else if (adObject instanceof NativeContentAd) {
                                admobContentAd = (NativeContentAd) adObject;
                                showLoadedAd();
                                if (Loger.isD()) {
                                    Loger.w("CallFinishActivity", "admob Native广告加载成功");
                                }
                            } else if (adObject instanceof NativeAppInstallAd) {
                                appInstallAd = (NativeAppInstallAd) adObject;
                                showLoadedAd();
                            }

                        }
                    } else {
                        if (Loger.isD()) {
                            Loger.w("CallFinishActivity", "试试手气Native广告位离线广告加载成功");
                        }
                        // localAd is set only when the first item has an icon. showLoadedAd is
                        // still called in every branch, and with no ad set it only sends
                        // LOAD_AD_SUCCESS.
                        if (adModuleInfoBean.getAdInfoList() != null && adModuleInfoBean.getAdInfoList().size() > 0 && adModuleInfoBean.getAdInfoList().get(0) != null) {

                            if (adModuleInfoBean.getAdInfoList().get(0).getIcon() != null) {
                                localAd = adModuleInfoBean.getAdInfoList().get(0);
                                showLoadedAd();
                            } else {
                                showLoadedAd();
                            }
                        } else {
                            showLoadedAd();
                        }

                    }
                }
            }

            @Override
            public void onAdImageFinish(AdModuleInfoBean adModuleInfoBean) {

            }

            @Override
            public void onAdFail(int errorCode) {
                if (Loger.isD()) {
                    Loger.w("CallFinishActivity", "试试手气Native广告位Admob onAdFail i="+errorCode);
                }

            }

            @Override
            public void onAdShowed(Object adObject) {

            }

            @Override
            public void onAdClicked(Object adObject) {

                // Click statistics need both the module bean and the wrapper, and any exception is
                // swallowed so a click can never end in a crash.
                try {
                    if (adWrapper != null && moduleBean != null) {
                        AdSdkApi.sdkAdClickStatistic(context.getApplicationContext(), moduleBean, adWrapper, null);
                    }
                } catch (Exception e) {
                }
                if (Loger.isD()) {
                    Loger.w("CallFinishActivity", "试试手气Native广告位SDK广告onAdClicked()");
                }

            }

            @Override
            public void onAdClosed(Object adObject) {

            }
        }).buyuserchannel(BuyChannelUtil.getInstallChannel(context)).needShownFilter(false).cdays(BuyChannelUtil.getDaysSinceFirstRun())
                .build());
    }

    /**
     * Decides which ad to show, posts MSG_SHOW_AD so the bind runs on the main thread, and reports
     * the show to AdSdkApi. A Facebook ad that is not yet loaded falls through to the other
     * checks, so nothing is posted for it and adShown stays false.
     */
    private void showLoadedAd() {
        if (!adShown) {

            if (facebookAd != null && facebookAd.isAdLoaded()) {
                Message message = new Message();
                message.what = MSG_SHOW_AD;
                googleIdHandler.sendMessage(message);
                adShown = true;
                // The Facebook branch checks for null statistics inputs, while the AdMob branches
                // wrap the same call in try blocks instead.
                if (adWrapper != null && moduleBean != null) {
                    AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(), moduleBean, adWrapper, null);
                }
            } else if (admobContentAd != null) {
                Message message = new Message();
                message.what = MSG_SHOW_AD;
                googleIdHandler.sendMessage(message);
                adShown = true;
                try {
                    AdSdkApi.sdkAdShowStatistic(MmsApp.getMmsApp(), moduleBean,
                            adWrapper, null);
                } catch (Throwable e) {
                }
            } else if (appInstallAd != null) {
                adShown = true;
                Message message = new Message();
                message.what = MSG_SHOW_AD;
                googleIdHandler.sendMessage(message);
                try {
                    AdSdkApi.sdkAdShowStatistic(MmsApp.getMmsApp(), moduleBean,
                            adWrapper, null);
                } catch (Throwable e) {
                }
            } else if (localAd != null) {
                adShown = true;
                Message message = new Message();
                message.what = MSG_SHOW_AD;
                googleIdHandler.sendMessage(message);
                // A local ad reports its show through showAdvert rather than sdkAdShowStatistic.
                AdSdkApi.showAdvert(MmsApp.getApplication(), localAd, null, "");
            }
            // Sent whenever adShown was false on entry, including when no ad field matched.
            Message message = new Message();
            message.what = LOAD_AD_SUCCESS;
            callbackHandler.sendMessage(message);
        }

    }

    /**
     * Inflates the shared download_ad layout, replaces any current child with it, fills it from
     * the Facebook ad and registers the inner RelativeLayout for clicks. An empty call to action
     * makes the button INVISIBLE, so it keeps its space.
     */
    private void bindFacebookAd() {

adContainerView = LayoutInflater.from(mContext).inflate(R.layout.download_ad,null);
        iconView = (KPNetworkImageView) adContainerView.findViewById(R.id.ad_icon_iv);
        nameView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_name_tv);
        aboutView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_about_tv);
        downloadView = (TextView) adContainerView.findViewById(R.id.ad_download_iv);
        RelativeLayout adLayout = (RelativeLayout) adContainerView.findViewById(R.id.ad_layout);

        removeAllViews();
        addView(adContainerView);

        if (TextUtils.isEmpty(facebookAd.getAdCallToAction())) {
            downloadView.setVisibility(View.INVISIBLE);
        } else {
            downloadView.setText(facebookAd.getAdCallToAction());
        }

        NativeAd.Image adIcon = facebookAd.getAdIcon();
        // A missing icon passes a null URL to the image view.
        iconView.setImageUrl(adIcon != null ? adIcon.getUrl() : null);

        nameView.setText(facebookAd.getAdTitle());
        aboutView.setText(facebookAd.getAdBody());

        facebookAd.getAdCoverImage();

        facebookAd.registerViewForInteraction(adLayout);
    }


    /**
     * The root of download_admob_content_ad must be a NativeContentAdView for the cast to succeed.
     * The asset views are registered and filled before setNativeAd is called.
     */
    private void bindAdmobContentAd(NativeContentAd contentAd) {
        adContainerView = LayoutInflater.from(mContext).inflate(R.layout.download_admob_content_ad,null);
        NativeContentAdView contentAdView = (NativeContentAdView) adContainerView;
        iconView = (KPNetworkImageView) adContainerView.findViewById(R.id.ad_icon_iv);
        nameView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_name_tv);
        aboutView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_about_tv);
        downloadView = (TextView) adContainerView.findViewById(R.id.ad_download_iv);

        removeAllViews();
        addView(adContainerView);

       // The ad's logo goes into the same icon view that the other layouts use for an app icon.
       contentAdView.setLogoView(iconView);
        contentAdView.setHeadlineView(nameView);
        contentAdView.setBodyView(aboutView);
        contentAdView.setCallToActionView(downloadView);

            ((TextView) contentAdView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) contentAdView.getBodyView()).setText(contentAd.getBody());
            ((TextView) contentAdView.getCallToActionView()).setText(contentAd.getCallToAction());

        if (TextUtils.isEmpty(contentAd.getCallToAction())) {
            downloadView.setVisibility(View.INVISIBLE);
        } else {
            downloadView.setText(contentAd.getCallToAction());
        }


        // Uses the logo when there is one and otherwise the first listed image. Any error is
        // ignored and leaves the icon empty.
        try {
            com.google.android.gms.ads.formats.NativeAd.Image image = contentAd.getLogo();
            if (image != null) {
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(image.getDrawable());
            } else {
                List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
                if (images != null && images.size() > 0 && images.get(0) != null) {
                    ((ImageView) contentAdView.getLogoView()).setImageDrawable(images.get(0).getDrawable());
                }
            }
        } catch (Throwable e) {
        }

        contentAdView.setNativeAd(contentAd);
    }

    /**
     * The whole bind sits in one try, so an exception at any step ends it silently, possibly after
     * the views were already added to this layout.
     */
    private void bindAdmobAppInstallAd(NativeAppInstallAd appAd) {
        try {
            appAd.getImages();
            adContainerView = LayoutInflater.from(mContext).inflate(R.layout.download_admob_app_ad,null);
            NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) adContainerView;
            iconView = (KPNetworkImageView) adContainerView.findViewById(R.id.ad_icon_iv);
            nameView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_name_tv);
            aboutView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_about_tv);
            downloadView = (TextView) adContainerView.findViewById(R.id.ad_download_iv);
            removeAllViews();
            addView(adContainerView);
            appInstallAdView.setIconView(iconView);
            appInstallAdView.setHeadlineView(nameView);
            appInstallAdView.setBodyView(aboutView);
            appInstallAdView.setCallToActionView(downloadView);

                ((TextView) appInstallAdView.getHeadlineView()).setText(appAd.getHeadline());
                ((TextView) appInstallAdView.getBodyView()).setText(appAd.getBody());
                ((TextView) appInstallAdView.getCallToActionView()).setText(appAd.getCallToAction());
                ((ImageView) appInstallAdView.getIconView()).setImageDrawable(appAd.getIcon().getDrawable());

            if (TextUtils.isEmpty(appAd.getCallToAction())) {
                downloadView.setVisibility(View.INVISIBLE);
            } else {
                downloadView.setText(appAd.getCallToAction());
            }

            appInstallAdView.setNativeAd(appAd);
        } catch (Throwable e) {
        }

    }

    /**
     * Reuses the Facebook layout for an AdSdkApi offline ad. Its show-call URL is the button text,
     * and an empty one hides the button.
     */
    private void bindLocalAd() {

adContainerView = LayoutInflater.from(mContext).inflate(R.layout.download_ad,null);
        iconView = (KPNetworkImageView) adContainerView.findViewById(R.id.ad_icon_iv);
        nameView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_name_tv);
        aboutView = (CustomizedRobotoRegularTextView) adContainerView.findViewById(R.id.ad_about_tv);
        downloadView = (TextView) adContainerView.findViewById(R.id.ad_download_iv);
        RelativeLayout adLayout = (RelativeLayout) adContainerView.findViewById(R.id.ad_layout);

        removeAllViews();
        addView(adContainerView);

downloadView.setText(localAd.getShowCallUrl());

iconView.setImageUrl(localAd.getIcon());
nameView.setText(localAd.getName());
aboutView.setText(localAd.getRemdMsg());
if (TextUtils.isEmpty(localAd.getShowCallUrl())) {
    downloadView.setVisibility(View.INVISIBLE);
} else {
    downloadView.setText(localAd.getShowCallUrl());
}

// Reads localAd at click time, so after loadNewAd clears it a click on the old view does nothing.
adLayout.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {

        if (localAd != null) {
            AdSdkApi.clickAdvertWithToast(MmsApp.getApplication(), localAd, null, null, false);
        }
    }
});

    }

    /**
     * Runs the whole cycle again: identifier lookup, SDK initialisation and a new ad load.
     */
    public void refreshAd() {
        requestGoogleId();
    }

}
