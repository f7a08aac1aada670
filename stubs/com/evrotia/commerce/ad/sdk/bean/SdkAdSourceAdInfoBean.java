/*
 * Stand-in for the commerce ad SDK's list of third-party ad objects of one load.
 */
package com.evrotia.commerce.ad.sdk.bean;

import java.util.ArrayList;
import java.util.List;

public class SdkAdSourceAdInfoBean {

    private final List<SdkAdSourceAdWrapper> mAdViewList = new ArrayList<SdkAdSourceAdWrapper>();

    public List<SdkAdSourceAdWrapper> getAdViewList() {
        return mAdViewList;
    }

    public void addAdViewList(String appKey, Object adObject) {
        mAdViewList.add(new SdkAdSourceAdWrapper(appKey, adObject));
    }
}
