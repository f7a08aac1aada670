/*
 * Stand-in for the commerce ad SDK's manager: holds the listener types that callers implement.
 * No ad service is rebuilt.
 */
package com.evrotia.commerce.ad.manager;

import android.content.Context;

import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.bean.AdUserTagInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;

public class AdSdkManager {

    private static AdSdkManager sInstance;

    private Context mContext;

    public static synchronized AdSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdSdkManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void destory(Context context) {
        mContext = null;
    }

    /** This product is not the keyboard product. */
    public static boolean isGoKeyboard() {
        return false;
    }

    public interface ILoadAdvertDataListener {
        void onAdInfoFinish(boolean isCache, AdModuleInfoBean adModuleInfoBean);

        void onAdImageFinish(AdModuleInfoBean adModuleInfoBean);

        void onAdFail(int statusCode);

        void onAdShowed(Object adObject);

        void onAdClicked(Object adObject);

        void onAdClosed(Object adObject);
    }

    public interface IAdControlInterceptor {
        boolean isLoadAd(BaseModuleDataItemBean baseModuleDataItemBean);
    }

    public interface IAdvertUserTagResultListener {
        void onAdRequestSuccess(AdUserTagInfoBean userTagInfo);

        void onAdRequestFail(int statusCode);
    }
}
