/*
 * Stand-in for the commerce ad SDK's ad-module configuration item. The stand-in SDK never
 * delivers one; the getters return what was set.
 */
package com.evrotia.commerce.ad.http.bean;

public class BaseModuleDataItemBean {

    private int mModuleId;
    private int mAdvDataSource;
    private String mFbIds;
    private int mAdFrequency;

    public int getModuleId() {
        return mModuleId;
    }

    public void setModuleId(int moduleId) {
        mModuleId = moduleId;
    }

    public int getAdvDataSource() {
        return mAdvDataSource;
    }

    public void setAdvDataSource(int source) {
        mAdvDataSource = source;
    }

    public String getFbIds() {
        return mFbIds;
    }

    public void setFbIds(String fbIds) {
        mFbIds = fbIds;
    }

    /** Daily cap on how often the module's ad may be shown. */
    public int getAdFrequency() {
        return mAdFrequency;
    }

    public void setAdFrequency(int adFrequency) {
        mAdFrequency = adFrequency;
    }
}
