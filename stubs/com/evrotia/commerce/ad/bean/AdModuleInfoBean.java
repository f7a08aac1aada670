/*
 * Stand-in for the commerce ad SDK's loaded-module result. The stand-in SDK never loads an ad,
 * so nothing fills one of these; the getters return what was set.
 */
package com.evrotia.commerce.ad.bean;

import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;

import java.util.List;

public class AdModuleInfoBean {

    /** Ad type of a module whose ads come from a third-party ad network object. */
    public static final int AD_TYPE_SDK = 2;

    private int mAdType;
    private BaseModuleDataItemBean mModuleDataItemBean;
    private SdkAdSourceAdInfoBean mSdkAdSourceAdInfoBean;
    private List<AdInfoBean> mAdInfoList;

    public int getAdType() {
        return mAdType;
    }

    public void setAdType(int adType) {
        mAdType = adType;
    }

    public BaseModuleDataItemBean getModuleDataItemBean() {
        return mModuleDataItemBean;
    }

    public void setModuleDataItemBean(BaseModuleDataItemBean bean) {
        mModuleDataItemBean = bean;
    }

    public SdkAdSourceAdInfoBean getSdkAdSourceAdInfoBean() {
        return mSdkAdSourceAdInfoBean;
    }

    public void setSdkAdSourceAdInfoBean(SdkAdSourceAdInfoBean bean) {
        mSdkAdSourceAdInfoBean = bean;
    }

    public List<AdInfoBean> getAdInfoList() {
        return mAdInfoList;
    }

    public void setAdInfoList(List<AdInfoBean> list) {
        mAdInfoList = list;
    }
}
