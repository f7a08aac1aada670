/*
 * Stand-in for the coin SDK's AppAdsDataManager (outside code: ads, not rebuilt): only its
 * listener type is used.
 */
package com.evrotia.commerce.tokencoin.integralwall;

import com.evrotia.commerce.tokencoin.databean.AppAdDataBean;

import java.util.List;

public class AppAdsDataManager {

    /** The error code for an offer list that could not be had. */
    public static final int ERROR_UNAVAILABLE = -1;

    public interface IAppAdsDataListener {
        void onAppAdsRequestStart();

        void onAppAdsRequestSuccess(List<AppAdDataBean> list);

        void onAppAdsRequestFail(int errorCode);

        void onAppAdsDataChanged(List<AppAdDataBean> list);
    }
}
