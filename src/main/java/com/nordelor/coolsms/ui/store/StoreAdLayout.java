/*
 * A LinearLayout that asks the ad SDK for one native ad and shows it in one of three layouts,
 * chosen by the type field. load() collects the identifiers on a worker thread and posts them to
 * messageHandler, which runs on the main looper; there it initialises the SDK and calls loadNewAd.
 * The load listener keeps whichever ad object arrives (a Facebook native ad, an AdMob content or
 * app-install ad, or an offline AdInfoBean) and calls notifyAdPrepared. That method posts a show
 * message, and handleMessage picks the matching add* builder by ad kind and type. Call setType and
 * setHandler before load(), setShowAdStatistics once the ad is on screen, and onDestroy to release
 * the ad objects.
 */
package com.nordelor.coolsms.ui.store;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.facebook.ads.NativeAd;
import com.gau.go.gostaticsdk.StatisticsManager;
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
import com.loopme.LoopMeBanner;

import java.util.List;

public class StoreAdLayout extends LinearLayout {

    /**
     * Value of Message.what sent to readyHandler when notifyAdPrepared runs for the first time in
     * a load. It is sent whether or not an ad was actually found, so receivers cannot treat it as
     * proof that something is on screen.
     */
    public static final int AD_PREPARE_SUCCESS = 11;

    /**
     * Message codes understood by messageHandler: initAdWhat carries the "goId:channel:uid" string
     * from load(), and showAdWhat asks for the prepared ad to be drawn.
     */
    private static int initAdWhat = 1;
    private static int showAdWhat = 2;
    private static String logTag = "StoreAdLayout";
    /**
     * Ad position requested from the SDK; loadNewAd sets it from type before every request.
     */
    private int adPositionId;
    /**
     * Offline ad, kept only when the first entry of the offline list has a non-null icon. It comes
     * last in the display order, so it is drawn only when no SDK ad object is held.
     */
    private AdInfoBean adInfo;
    /**
     * Facebook native ad; it is drawn ahead of the AdMob objects and only after isAdLoaded()
     * reports true in notifyAdPrepared.
     */
    private NativeAd nativeAd;
    private NativeContentAd contentAd;
    private NativeAppInstallAd appInstallAd;
    /**
     * Assigned only in load(). Every add* method inflates its layout with this context, so load()
     * has to run before an ad can be drawn.
     */
    private Context context;
    /**
     * 0 selects the theme-list layouts, 1 the recommend layouts and 2 the sticker-detail layouts.
     * handleMessage draws nothing for any other value, although loadNewAd still requests position
     * 2792 for it.
     */
    private int type; // theme recommend sticker
    /**
     * Module item and wrapper from the most recent SDK result. Click and show statistics need
     * both, and onDestroy leaves them in place.
     */
    private BaseModuleDataItemBean moduleDataItem;
    private SdkAdSourceAdWrapper adWrapper;
    /**
     * displayed makes notifyAdPrepared act only once per load, and statisticsSent limits the show
     * report to one per load; loadNewAd resets both.
     */
    private boolean displayed = false;
    private boolean statisticsSent = false;
    /**
     * Optional observer set through setHandler; it receives AD_PREPARE_SUCCESS.
     */
    private Handler readyHandler;

    /**
     * Receives the results of loadNewAd through an AdListenerProxy. Every path that stores an ad
     * ends in notifyAdPrepared, which performs the drawing.
     */
    private AdSdkManager.ILoadAdvertDataListener loadListener = new AdSdkManager.ILoadAdvertDataListener() {
        // Type 2 means an SDK ad source whose object has to be checked class by class; any other
        // type is handled as an offline list.
        @Override
        public void onAdInfoFinish(boolean isSuccess, AdModuleInfoBean bean) {
            if (bean != null) {
                if (bean.getAdType() == 2) {
                    SdkAdSourceAdInfoBean sdkAdSourceAdInfoBean = bean.getSdkAdSourceAdInfoBean();
                    // Stored before the wrapper so that both fields are available to the click and
                    // show statistics.
                    moduleDataItem = bean.getModuleDataItemBean();
                    if (sdkAdSourceAdInfoBean != null) {
                        List<SdkAdSourceAdWrapper> adViewList = sdkAdSourceAdInfoBean
                                .getAdViewList();
                        // Only the first wrapper of the list is used. Its object class decides
                        // which of the three ad fields gets filled.
                        adWrapper = adViewList.get(0);
                        Object adObject = adWrapper.getAdObject();
                        if (adObject instanceof NativeAd) {
                            nativeAd = (NativeAd)adObject;
                            if (Loger.isD()) {
                                Loger.w(
                                        logTag,
                                        "试试手气Native广告位FB广告加载成功"
                                                + nativeAd.getId());
                            }
                            // notifyAdPrepared checks isAdLoaded() again before posting the show
                            // message.
                            notifyAdPrepared();
                        } else if (adObject instanceof NativeAppInstallAd) {
                            appInstallAd = (NativeAppInstallAd)adObject;
                            notifyAdPrepared();
                        }
                        else if (adObject instanceof NativeContentAd)
                        {
                            contentAd = (NativeContentAd)adObject;
                            notifyAdPrepared();
                            if (Loger.isD()) {
                                Loger.w(logTag, "admob Native广告加载成功");
                            }
                        }
                        else if (adObject instanceof LoopMeBanner) {
                        }
                    }
                } else {
                    if (Loger.isD()) {
                        Loger.w(logTag,
                                "Native广告位离线广告加载成功");
                    }
                    if (bean.getAdInfoList() != null && bean.getAdInfoList().size() > 0 && bean.getAdInfoList().get(0) != null) {
                        // A first entry without an icon is dropped. notifyAdPrepared is still
                        // called, so readyHandler gets AD_PREPARE_SUCCESS even though nothing will
                        // be drawn.
                        if (bean.getAdInfoList().get(0).getIcon() != null) {
                            adInfo = bean.getAdInfoList().get(0);
                            notifyAdPrepared();
                        } else {
                            notifyAdPrepared();
                        }
                    }
                    else {
                        // An empty or missing offline list also notifies, which gives the observer
                        // an answer in every offline case.
                        notifyAdPrepared();
                    }

                }
            }
        }

        @Override
        public void onAdImageFinish(AdModuleInfoBean bean) {

        }

        // Failures are only logged: notifyAdPrepared is not called, so readyHandler hears nothing
        // for this load.
        @Override
        public void onAdFail(int i) {
            if (Loger.isD()) {
                Loger.w(logTag,
                        "试试手气Native广告位Admob onAdFail i=" + i);
            }
        }

        @Override
        public void onAdShowed(Object o) {

        }

        @Override
        public void onAdClicked(Object o) {
            // A failure in the statistics call is swallowed so that it cannot break the SDK's
            // click callback. Offline ads report clicks through the OnClickListener set in their
            // add* methods.
            try {
                if (adWrapper != null && moduleDataItem != null) {
                    AdSdkApi.sdkAdClickStatistic(MmsApp.getApplication(),
                            moduleDataItem,
                            adWrapper, null);
                }
            } catch (Exception e) {}
            if (Loger.isD()) {
                Loger.w(logTag,
                        "试试手气Native广告位SDK广告onAdClicked()");
            }
        }

        @Override
        public void onAdClosed(Object o) {

        }
    };

    /**
     * Bound to the main looper so that SDK initialisation and every view change made by the add*
     * methods run on the UI thread, even when the message comes from load()'s worker thread.
     */
    private Handler messageHandler = new Handler(MmsApp.getApplication()
            .getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // msg.obj here is always the "goId:channel:uid" string built in load().
                if (msg.what == initAdWhat) {
                    String str = (String) msg.obj;
                    // String.split drops trailing empty parts. An empty uid such as "g:c:" gives
                    // only 2 parts, and a ':' inside any value gives more than 3; in both cases
                    // nothing is initialised or loaded.
                    String[] strs = str.split(":");
                    if (strs != null && strs.length == 3) {
                        if (Loger.isD()) {
                            Loger.w("robin", strs[0] + "+" + strs[1] + "+" + strs[2]);
                        }
                        // The three parts are passed in order as the third, fifth and sixth
                        // arguments, between fixed values.
                        AdSdkApi.initSDK(MmsApp.getApplication(),
                                MmsApp.getApplication().getPackageName(),
                                strs[0], "59",
                                strs[1],
                                strs[2], "51", "1");
                        // The ad request is made only after initSDK has been called on this same
                        // thread.
                        loadNewAd(MmsApp.getApplication());
                    }
                } else if (msg.what == showAdWhat) {
                    // The order nativeAd, contentAd, appInstallAd, adInfo matches
                    // notifyAdPrepared, so the object that triggered the show is the one drawn.
                    // loadNewAd clears the other fields first, so normally only one of them is
                    // set.
                    if (nativeAd != null) {
                        // Example: type 1 with a content ad held calls addAdmobContentRecommendAd.
                        if (type == 0) {
                            addFbThemeAd();
                        } else if (type == 1) {
                            addFbRecommendAd();
                        } else if (type == 2) {
                            addFbStickerAd();
                        }
                    } else if (contentAd != null){
                        if (type == 0) {
                            addAdmobContentThemeAd();
                        } else if (type == 1) {
                            addAdmobContentRecommendAd();
                        } else if (type == 2) {
                            addAdmobContentStickerAd();
                        }
                    } else if (appInstallAd != null){
                        if (type == 0) {
                            addAdmobAppThemeAd();
                        } else if (type == 1) {
                            addAdmobAppRecommendAd();
                        } else if (type == 2) {
                            addAdmobAppStickerAd();
                        }
                    } else if (adInfo != null) {
                        if (type == 0) {
                            addOfflineThemeAd();
                        } else if (type == 1) {
                            addOfflineRecommendAd();
                        } else if (type == 2) {
                            addOfflineStickerAd();
                        }
                    }

                }
            }
        }

    };

    /**
     * None of the constructors starts loading. The owner calls setType, setHandler and then
     * load().
     */
    public StoreAdLayout(Context context) {
        super(context);
    }

    public StoreAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreAdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts the full chain. Calling it again repeats SDK initialisation and replaces the current
     * ad through loadNewAd.
     */
    public void load() {
        context = MmsApp.getApplication().getApplicationContext();

        // The identifiers are read off the main thread; the result goes back to the main thread
        // through messageHandler.
        ThreadExecutors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String goId = StatisticsManager.getGOID(MmsApp.getApplication());
                String channel = PackageUtil.getChannel(MmsApp.getApplication());
                String uid = AppConfig.getUidString();
                StringBuffer sb = new StringBuffer();
                // Null values are appended as the text "null", so a null goId or uid still yields
                // three parts.
                sb.append(goId).append(":").append(channel).append
                        (":")
                        .append
                                (uid);
                // Nothing happens without a channel. The ad SDK is then never initialised, and
                // readyHandler receives no message.
                if (channel != null && !"".equals(channel))
                {
                    Message message = Message.obtain();
                    message.obj = sb.toString();
                    message.what = initAdWhat;
                    messageHandler.sendMessage(message);
                }


            }
        }, 1);

    }

    /**
     * Facebook ad in the theme-list layout. It reads nativeAd, so it runs only after the show
     * message has confirmed that nativeAd is set.
     */
    private void addFbThemeAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.theme_list_item_ad, null);

        // ad_view is the container handed to the Facebook SDK for interaction, and the clicks that
        // come with it.
        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        // Clearing first keeps exactly one ad row as this layout's child when an ad is drawn again
        // after loadNewAd.
        removeAllViews();
        addView(adView);

        // A missing icon or cover image passes null to setThemeImageUrl instead of failing.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        logoView.setThemeImageUrl(adIcon != null ? adIcon.getUrl()
                : null);

        titleView.setText(nativeAd.getAdTitle());
        textView.setText(nativeAd.getAdBody());

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        bannarView.setThemeImageUrl(adCoverImage != null ? adCoverImage
                .getUrl() : null);
        buttonView.setText(nativeAd.getAdCallToAction());

        // Registration comes after the assets are filled and the view is attached. onDestroy calls
        // unregisterView before destroying the ad.
        nativeAd.registerViewForInteraction(adLayout);
    }

    /**
     * AdMob content ad in the theme-list layout. The root of theme_list_item_admobcontentad must
     * be a NativeContentAdView, or the cast below throws.
     */
    private void addAdmobContentThemeAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.theme_list_item_admobcontentad, null);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        NativeContentAdView adViewForNativeView = (NativeContentAdView)adView;

        removeAllViews();
        addView(adView);

        // Asset views are registered before setNativeAd at the end. The text calls then read the
        // views back through the getters, so they fill the same views that were registered.
        adViewForNativeView.setLogoView(logoView);
        adViewForNativeView.setHeadlineView(titleView);
        adViewForNativeView.setBodyView(textView);
        adViewForNativeView.setCallToActionView(buttonView);
        adViewForNativeView.setAdvertiserView(bannarView);

        ((TextView) adViewForNativeView.getHeadlineView())
                .setText(contentAd.getHeadline());
        ((TextView) adViewForNativeView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adViewForNativeView.getCallToActionView())
                .setText(contentAd.getCallToAction());
        // Image handling is isolated in a try block, so a failing image step leaves the texts in
        // place and setNativeAd below still runs.
        try {
            com.google.android.gms.ads.formats.NativeAd.Image image = contentAd.getLogo();
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
            // The logo falls back to the first image of the ad. The advertiser slot, which here is
            // the banner view, also shows that first image, so one picture can appear in both
            // places.
            if (image != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(image.getDrawable());
            } else if (images != null && images.size() > 0 && images.get(0) != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(images.get(0).getDrawable());
            }


            if (images != null && images.size() > 0 && images.get(0) != null) {
                com.google.android.gms.ads.formats.NativeAd.Image imageUrl = images.get(0);
                ((ImageView) adViewForNativeView.getAdvertiserView())
                        .setImageDrawable(imageUrl.getDrawable());
            }
        } catch (Throwable e) {
        }
        // Binds the ad to the view only after all of its assets are set.
        adViewForNativeView.setNativeAd(contentAd);
    }

    /**
     * AdMob app-install ad in the theme-list layout. The layout root must be a
     * NativeAppInstallAdView.
     */
    private void addAdmobAppThemeAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.theme_list_item_adadmobappad, null);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        NativeAppInstallAdView adViewForNativeView = (NativeAppInstallAdView)adView;

        removeAllViews();
        addView(adView);

        // Everything sits in one try block. If any step throws, for example when getIcon() or
        // getImages() returns null, the remaining steps are skipped, setNativeAd included.
        try {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = appInstallAd.getImages();
            adViewForNativeView.setIconView(logoView);

            adViewForNativeView.setHeadlineView(titleView);
            adViewForNativeView.setBodyView(textView);
            adViewForNativeView.setCallToActionView(buttonView);
            adViewForNativeView.setImageView(bannarView);

            ((TextView) adViewForNativeView.getHeadlineView())
                    .setText(appInstallAd.getHeadline());
            ((TextView) adViewForNativeView.getBodyView()).setText(appInstallAd.getBody());
            ((TextView) adViewForNativeView.getCallToActionView())
                    .setText(appInstallAd.getCallToAction());

            ((ImageView) adViewForNativeView.getIconView())
                    .setImageDrawable(appInstallAd.getIcon().getDrawable());


            // The image list is read before any view is registered, but it is only used here, for
            // the banner.
            if (images.size() > 0) {
                ((ImageView) adViewForNativeView.getImageView())
                        .setImageDrawable(images.get(0).getDrawable());
            }

            // Assign native ad object to the native view.
            adViewForNativeView.setNativeAd(appInstallAd);
        } catch (Throwable e) {

        }
    }

    /**
     * Offline ad in the theme-list layout. It fills the same views as the Facebook variant, but
     * from adInfo fields, and handles clicks itself because no SDK view registration exists for
     * it.
     */
    private void addOfflineThemeAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.theme_list_item_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        removeAllViews();
        addView(adView);

        // The icon and banner are loaded from URLs; the button shows a fixed string resource
        // instead of any text from the ad.
        logoView.setThemeImageUrl(adInfo.getIcon());
        titleView.setText(adInfo.getName());
        textView.setText(adInfo.getRemdMsg());
        bannarView.setThemeImageUrl(adInfo.getBanner());
        buttonView.setText(R.string.download_emoji_btn);

        // Offline clicks go straight to AdSdkApi with the current adInfo.
        adLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDestroy can set adInfo to null while this row is still on screen. The check
                // turns such a click into a no-op.
                if (adInfo != null) {
                    AdSdkApi.clickAdvertWithToast(MmsApp.getApplication(),
                            adInfo,
                            null, null, false);
                }
            }
        });
    }

    /**
     * Same steps as addFbThemeAd, with the recommend_theme_ad layout.
     */
    private void addFbRecommendAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.recommend_theme_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        removeAllViews();
        addView(adView);

        NativeAd.Image adIcon = nativeAd.getAdIcon();
        logoView.setThemeImageUrl(adIcon != null ? adIcon.getUrl()
                : null);

        titleView.setText(nativeAd.getAdTitle());
        textView.setText(nativeAd.getAdBody());

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        bannarView.setThemeImageUrl(adCoverImage != null ? adCoverImage
                .getUrl() : null);
        buttonView.setText(nativeAd.getAdCallToAction());
        nativeAd.registerViewForInteraction(adLayout);
    }

    /**
     * Same steps as addAdmobContentThemeAd, with the recommend layout, whose root must also be a
     * NativeContentAdView.
     */
    private void addAdmobContentRecommendAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.recommend_theme_admobcontent_ad, null);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        NativeContentAdView adViewForNativeView = (NativeContentAdView)adView;

        removeAllViews();
        addView(adView);

        adViewForNativeView.setLogoView(logoView);
        adViewForNativeView.setHeadlineView(titleView);
        adViewForNativeView.setBodyView(textView);
        adViewForNativeView.setCallToActionView(buttonView);
        adViewForNativeView.setAdvertiserView(bannarView);

        ((TextView) adViewForNativeView.getHeadlineView())
                .setText(contentAd.getHeadline());
        ((TextView) adViewForNativeView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adViewForNativeView.getCallToActionView())
                .setText(contentAd.getCallToAction());
        try {
            com.google.android.gms.ads.formats.NativeAd.Image image = contentAd.getLogo();
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
            if (image != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(image.getDrawable());
            } else if (images != null && images.size() > 0 && images.get(0) != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(images.get(0).getDrawable());
            }


            if (images != null && images.size() > 0 && images.get(0) != null) {
                com.google.android.gms.ads.formats.NativeAd.Image imageUrl = images.get(0);
                ((ImageView) adViewForNativeView.getAdvertiserView())
                        .setImageDrawable(imageUrl.getDrawable());
            }
        } catch (Throwable e) {
        }
        adViewForNativeView.setNativeAd(contentAd);
    }

    /**
     * Same steps as addAdmobAppThemeAd, with the recommend layout. A throw inside the try block
     * also skips setNativeAd here.
     */
    private void addAdmobAppRecommendAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.recommend_theme_admobapp_ad, null);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        NativeAppInstallAdView adViewForNativeView = (NativeAppInstallAdView)adView;

        removeAllViews();
        addView(adView);

        try {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = appInstallAd.getImages();
            adViewForNativeView.setIconView(logoView);

            adViewForNativeView.setHeadlineView(titleView);
            adViewForNativeView.setBodyView(textView);
            adViewForNativeView.setCallToActionView(buttonView);
            adViewForNativeView.setImageView(bannarView);

            ((TextView) adViewForNativeView.getHeadlineView())
                    .setText(appInstallAd.getHeadline());
            ((TextView) adViewForNativeView.getBodyView()).setText(appInstallAd.getBody());
            ((TextView) adViewForNativeView.getCallToActionView())
                    .setText(appInstallAd.getCallToAction());

            ((ImageView) adViewForNativeView.getIconView())
                    .setImageDrawable(appInstallAd.getIcon().getDrawable());


            if (images.size() > 0) {
                ((ImageView) adViewForNativeView.getImageView())
                        .setImageDrawable(images.get(0).getDrawable());
            }

            // Assign native ad object to the native view.
            adViewForNativeView.setNativeAd(appInstallAd);
        } catch (Throwable e) {

        }
    }


    /**
     * Same steps as addOfflineThemeAd, with recommend_theme_ad.
     */
    private void addOfflineRecommendAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.recommend_theme_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        KPNetworkImageView bannarView = (KPNetworkImageView) (adView
                .findViewById(R.id.ad_bannar));

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        removeAllViews();
        addView(adView);

        logoView.setThemeImageUrl(adInfo.getIcon());
        titleView.setText(adInfo.getName());
        textView.setText(adInfo.getRemdMsg());
        bannarView.setThemeImageUrl(adInfo.getBanner());
        buttonView.setText(R.string.download_emoji_btn);

        adLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo != null) {
                    AdSdkApi.clickAdvertWithToast(MmsApp.getApplication(),
                            adInfo,
                            null, null, false);
                }
            }
        });
    }

    /**
     * Sticker-detail variant: a fixed-height row with no cover image, so only the icon, title,
     * body and button are filled.
     */
    private void addFbStickerAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.sticker_detail_ad, null);


        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        // The cast holds only if ad_view's parent in sticker_detail_ad is a LinearLayout, since
        // the parent decides the type of the layout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
        // DisplayUtils is initialised before dpToPx so that the conversion uses this context's
        // display metrics.
        DisplayUtils.init(context);
        // 80 dp becomes 80 × density pixels, for example 240 px at density 3.0.
        params.height = DisplayUtils.dpToPx(80.0F);
        adLayout.setLayoutParams(params);

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        removeAllViews();
        addView(adView);

        NativeAd.Image adIcon = nativeAd.getAdIcon();
        logoView.setThemeImageUrl(adIcon != null ? adIcon.getUrl()
                : null);

        titleView.setText(nativeAd.getAdTitle());
        textView.setText(nativeAd.getAdBody());
        buttonView.setText(nativeAd.getAdCallToAction());
        nativeAd.registerViewForInteraction(adLayout);
    }

    /**
     * AdMob content ad in the sticker layout. It pins ad_view to 80 dp like the other sticker
     * builders and registers no advertiser or banner view.
     */
    private void addAdmobContentStickerAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.sticker_detail_admobcontent_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
        DisplayUtils.init(context);
        params.height = DisplayUtils.dpToPx(80.0F);
        adLayout.setLayoutParams(params);

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        // The root of sticker_detail_admobcontent_ad must be a NativeContentAdView.
        NativeContentAdView adViewForNativeView = (NativeContentAdView)adView;

        removeAllViews();
        addView(adView);

        adViewForNativeView.setLogoView(logoView);
        adViewForNativeView.setHeadlineView(titleView);
        adViewForNativeView.setBodyView(textView);
        adViewForNativeView.setCallToActionView(buttonView);

        ((TextView) adViewForNativeView.getHeadlineView())
                .setText(contentAd.getHeadline());
        ((TextView) adViewForNativeView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adViewForNativeView.getCallToActionView())
                .setText(contentAd.getCallToAction());
        // Only the logo image is set: it falls back to the first ad image and skips the banner. A
        // failure here still lets setNativeAd run.
        try {
            com.google.android.gms.ads.formats.NativeAd.Image image = contentAd.getLogo();
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
            if (image != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(image.getDrawable());
            } else if (images != null && images.size() > 0 && images.get(0) != null) {
                ((ImageView) adViewForNativeView.getLogoView())
                        .setImageDrawable(images.get(0).getDrawable());
            }

        } catch (Throwable e) {
        }
        adViewForNativeView.setNativeAd(contentAd);
    }

    /**
     * AdMob app-install ad in the sticker layout, with only the icon, headline, body and
     * call-to-action registered.
     */
    private void addAdmobAppStickerAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.sticker_detail_admobapp_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
        DisplayUtils.init(context);
        params.height = DisplayUtils.dpToPx(80.0F);
        adLayout.setLayoutParams(params);

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        NativeAppInstallAdView adViewForNativeView = (NativeAppInstallAdView)adView;

        removeAllViews();
        addView(adView);

        try {
            // As in the other app-install builders, any throw inside this block, such as one from
            // a null icon, also skips setNativeAd.
            adViewForNativeView.setIconView(logoView);
            adViewForNativeView.setHeadlineView(titleView);
            adViewForNativeView.setBodyView(textView);
            adViewForNativeView.setCallToActionView(buttonView);

            ((TextView) adViewForNativeView.getHeadlineView())
                    .setText(appInstallAd.getHeadline());
            ((TextView) adViewForNativeView.getBodyView()).setText(appInstallAd.getBody());
            ((TextView) adViewForNativeView.getCallToActionView())
                    .setText(appInstallAd.getCallToAction());

            ((ImageView) adViewForNativeView.getIconView())
                    .setImageDrawable(appInstallAd.getIcon().getDrawable());

            // Assign native ad object to the native view.
            adViewForNativeView.setNativeAd(appInstallAd);
        } catch (Throwable e) {

        }
    }


    /**
     * Offline ad in the sticker layout; the banner URL is not used.
     */
    private void addOfflineStickerAd() {
        View adView = LayoutInflater.from(context).inflate(
                R.layout.sticker_detail_ad, null);

        RelativeLayout adLayout = (RelativeLayout)adView.findViewById(R.id.ad_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
        DisplayUtils.init(context);
        params.height = DisplayUtils.dpToPx(80.0F);
        adLayout.setLayoutParams(params);

        KPNetworkImageView logoView = (KPNetworkImageView) adView
                .findViewById(R.id.ad_icon);

        TextView titleView = (TextView) (adView.findViewById(R.id.ad_title));

        TextView textView = (TextView) (adView.findViewById(R.id.ad_content));

        TextView buttonView = (TextView) adView
                .findViewById(R.id.ad_button);

        removeAllViews();
        addView(adView);

        // The icon comes from a URL; the button text is the same fixed resource used by the other
        // offline layouts.
        logoView.setThemeImageUrl(adInfo.getIcon());
        titleView.setText(adInfo.getName());
        textView.setText(adInfo.getRemdMsg());
        buttonView.setText(R.string.download_emoji_btn);


        // Same guarded click handling as the other offline builders.
        adLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo != null) {
                    AdSdkApi.clickAdvertWithToast(MmsApp.getApplication(),
                            adInfo,
                            null, null, false);
                }
            }
        });
    }

    /**
     * Requests a fresh ad for the current type. loadNewAd is normally reached through
     * messageHandler after initSDK, so the listener's callbacks find the earlier state already
     * cleared.
     */
    public void loadNewAd(Context context) {
        // The previous ad objects are released first, so a late result cannot be mixed with a
        // stale one in handleMessage's display order.
        onDestroy();
        displayed = false;
        statisticsSent = false;
        // Example: type 1 requests position 2682. Any value other than 0 or 1 requests 2792.
        if (type == 0) {
            adPositionId = 2680;
        } else if (type == 1) {
            adPositionId = 2682;
        } else {
            adPositionId = 2792;
        }
        // The listener is wrapped in AdListenerProxy. The shown-ad filter is turned off, and the
        // install channel and the days since first run are passed along.
        AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(context.getApplicationContext(), adPositionId,
                null, new AdListenerProxy(loadListener))
                .buyuserchannel(BuyChannelUtil.getInstallChannel
                        (context))
                .needShownFilter(false)
                .cdays(BuyChannelUtil.getDaysSinceFirstRun())
                .build());
    }

    /**
     * Releases every ad object and clears the fields, so that handleMessage and
     * setShowAdStatistics see no ad. Views that are already on screen stay attached.
     */
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }
        if (appInstallAd != null) {
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }
        // adInfo holds no SDK resource, so dropping the reference is enough.
        if (adInfo != null) {
            adInfo = null;
        }
    }

    /**
     * Called from the load listener once an ad has been stored.
     */
    private void notifyAdPrepared () {
        // After the first call in a load, later calls do nothing, so neither the show message nor
        // AD_PREPARE_SUCCESS is sent twice.
        if (!displayed) {
            // A Facebook ad that has not reported loaded counts as no ad here. Control then falls
            // through to the other fields, and if they are empty only the ready message goes out.
            if (nativeAd != null && nativeAd.isAdLoaded()) {
                Message message = new Message();
                message.what = showAdWhat;
                messageHandler.sendMessage(message);
                displayed = true;
            }
            else if (contentAd != null) {
                Message message = new Message();
                message.what = showAdWhat;
                messageHandler.sendMessage(message);
                displayed = true;
            }
            else if (appInstallAd != null) {
                displayed = true;
                Message message = new Message();
                message.what = showAdWhat;
                messageHandler.sendMessage(message);
            } else if (adInfo != null) {
                displayed = true;
                Message message = new Message();
                message.what = showAdWhat;
                messageHandler.sendMessage(message);
            }
            // Sent whether or not a show message was posted. The observer therefore learns only
            // that this load's result arrived, not that an ad was drawn.
            Message message = new Message();
            message.what = AD_PREPARE_SUCCESS;
            if (readyHandler != null) {
                readyHandler.sendMessage(message);
            }
        }

    }

    /**
     * Reports an impression for whichever ad is held; meant to be called once the ad is actually
     * visible.
     */
    public void setShowAdStatistics() {
        // statisticsSent is set only after the SDK report goes out, so it is sent at most once per
        // load. The offline branch sets the flag too, so an offline ad is reported once per load.
        if (!statisticsSent) {
            // && binds tighter than ||, so this reads as (a loaded Facebook ad) or a content ad or
            // an app-install ad.
            if (nativeAd != null && nativeAd.isAdLoaded() || contentAd != null || appInstallAd != null) {
                // Without both the wrapper and the module item nothing is sent and the flag stays
                // false, so a later call can still send the report.
                if (adWrapper != null && moduleDataItem != null) {
                    AdSdkApi.sdkAdShowStatistic(MmsApp.getApplication(),
                            moduleDataItem, adWrapper, null);
                    statisticsSent = true;
                }
            } else if (adInfo != null) {
                // Offline ads report through showAdvert, because they have no wrapper.
                AdSdkApi.showAdvert(MmsApp.getApplication(), adInfo, null, "");
                statisticsSent = true;
            }
        }
    }

    /**
     * Must be set before load(), because loadNewAd uses it to pick the position and handleMessage
     * uses it to pick the layout.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * May be null, in which case AD_PREPARE_SUCCESS is simply not delivered.
     */
    public void setHandler(Handler handler) {
        this.readyHandler = handler;
    }
}
