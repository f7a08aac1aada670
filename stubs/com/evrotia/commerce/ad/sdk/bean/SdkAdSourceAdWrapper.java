/*
 * Stand-in for the commerce ad SDK's wrapper around one third-party ad object.
 */
package com.evrotia.commerce.ad.sdk.bean;

public class SdkAdSourceAdWrapper {

    private final String mAppKey;
    private final Object mAdObject;

    public SdkAdSourceAdWrapper(String appKey, Object adObject) {
        mAppKey = appKey;
        mAdObject = adObject;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public Object getAdObject() {
        return mAdObject;
    }
}
