/*
 * Stand-in for the commerce ad SDK's entry point. No ad service is rebuilt here: every load
 * reports "no ad" through the listener's onAdFail, statistics calls record nothing, and clicks
 * on offline ads open nothing.
 */
package com.evrotia.commerce.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

public class AdSdkApi {

    /** Status code passed to onAdFail and onAdRequestFail: no ad is available. */
    public static final int STATUS_CODE_NO_AD = 20;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initSDK(Context context, String packageName, String goId, String googleId,
            String channel, String dataChannel, String entranceId, String cid) {
        AdSdkManager.getInstance().init(context);
    }

    /** Answers every request with onAdFail on the main thread. */
    public static void loadAdBean(AdSdkParamsBuilder params) {
        if (params == null) {
            return;
        }
        final AdSdkManager.ILoadAdvertDataListener listener = params.mLoadAdvertDataListener;
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFail(STATUS_CODE_NO_AD);
            }
        });
    }

    public static void requestUserTags(Context context, boolean useCache, int productId,
            final AdSdkManager.IAdvertUserTagResultListener listener) {
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdRequestFail(STATUS_CODE_NO_AD);
            }
        });
    }

    public static void sdkAdShowStatistic(Context context, BaseModuleDataItemBean moduleDataItem,
            SdkAdSourceAdWrapper wrapper, String tabCategory) {
    }

    public static void sdkAdClickStatistic(Context context, BaseModuleDataItemBean moduleDataItem,
            SdkAdSourceAdWrapper wrapper, String tabCategory) {
    }

    public static void showAdvert(Context context, AdInfoBean adInfo, String tabCategory,
            String remark) {
    }

    public static void clickAdvertWithToast(Context context, AdInfoBean adInfo, String tabCategory,
            String remark, boolean isShowToast) {
    }
}
