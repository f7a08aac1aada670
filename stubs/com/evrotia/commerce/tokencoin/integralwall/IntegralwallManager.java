/*
 * Stand-in for the coin SDK's IntegralwallManager (outside code: billing and ads, not rebuilt):
 * no offers load and every coin purchase fails (unpaid).
 */
package com.evrotia.commerce.tokencoin.integralwall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrotia.commerce.tokencoin.databean.AppAdDataBean;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;

public class IntegralwallManager {

    /** The failure code for a purchase that the service did not accept. */
    public static final int PURCHASE_FAILED_UNAVAILABLE = -1;

    public interface IIntegralPurchaseListener {
        void onIntegralPurchaseSuccess(CommodityInfo commodityInfo);

        void onIntegralPurchaseFailed(CommodityInfo commodityInfo, int failedCode);
    }

    private static IntegralwallManager sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CommodityInfo mCommodityInfo;
    private IIntegralPurchaseListener mPurchaseListener;

    public static synchronized IntegralwallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IntegralwallManager();
        }
        return sInstance;
    }

    public void setCommodityInfo(CommodityInfo commodityInfo) {
        mCommodityInfo = commodityInfo;
    }

    public CommodityInfo getCommodityInfo() {
        return mCommodityInfo;
    }

    public void setPurchaseListener(IIntegralPurchaseListener listener) {
        mPurchaseListener = listener;
    }

    public IIntegralPurchaseListener getPurchaseListener() {
        return mPurchaseListener;
    }

    public void purchaseCommodity(final CommodityInfo commodityInfo, final IIntegralPurchaseListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIntegralPurchaseFailed(commodityInfo, PURCHASE_FAILED_UNAVAILABLE);
            }
        });
    }

    public void preloadAppAdsData(Activity activity, final AppAdsDataManager.IAppAdsDataListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAppAdsRequestFail(AppAdsDataManager.ERROR_UNAVAILABLE);
            }
        });
    }

    public void removeAppAdsListener(AppAdsDataManager.IAppAdsDataListener listener) {
    }

    public void onAppAdClicked(Context context, AppAdDataBean appAdData) {
    }

    public boolean isShowBuyDialog() {
        return false;
    }
}
