/*
 * Stand-in for the commerce ad SDK's request parameters: keeps what the caller sets so the
 * stand-in AdSdkApi can answer the listener. No ad service is rebuilt.
 */
package com.evrotia.commerce.ad.params;

import android.content.Context;

import com.evrotia.commerce.ad.manager.AdSdkManager;

import java.util.List;

public class AdSdkParamsBuilder {

    public final Context mContext;
    public final int mVirtualModuleId;
    public final String mTabCategory;
    public final AdSdkManager.ILoadAdvertDataListener mLoadAdvertDataListener;
    public final String mBuyuserchannel;
    public final Integer mCdays;
    public final boolean mNeedShownFilter;
    public final boolean mIsNeedDownloadIcon;
    public final boolean mIsNeedDownloadBanner;
    public final boolean mIsPreResolveBeforeShow;
    public final boolean mIsNeedPreResolve;
    public final int mReturnAdCount;
    public final List<Integer> mFilterAdSourceArray;
    public final AdSdkManager.IAdControlInterceptor mAdControlInterceptor;

    private AdSdkParamsBuilder(Builder builder) {
        mContext = builder.mContext;
        mVirtualModuleId = builder.mVirtualModuleId;
        mTabCategory = builder.mTabCategory;
        mLoadAdvertDataListener = builder.mLoadAdvertDataListener;
        mBuyuserchannel = builder.mBuyuserchannel;
        mCdays = builder.mCdays;
        mNeedShownFilter = builder.mNeedShownFilter;
        mIsNeedDownloadIcon = builder.mIsNeedDownloadIcon;
        mIsNeedDownloadBanner = builder.mIsNeedDownloadBanner;
        mIsPreResolveBeforeShow = builder.mIsPreResolveBeforeShow;
        mIsNeedPreResolve = builder.mIsNeedPreResolve;
        mReturnAdCount = builder.mReturnAdCount;
        mFilterAdSourceArray = builder.mFilterAdSourceArray;
        mAdControlInterceptor = builder.mAdControlInterceptor;
    }

    public static class Builder {
        private final Context mContext;
        private final int mVirtualModuleId;
        private final String mTabCategory;
        private final AdSdkManager.ILoadAdvertDataListener mLoadAdvertDataListener;
        private String mBuyuserchannel;
        private Integer mCdays;
        private boolean mNeedShownFilter = true;
        private boolean mIsNeedDownloadIcon = true;
        private boolean mIsNeedDownloadBanner = true;
        private boolean mIsPreResolveBeforeShow;
        private boolean mIsNeedPreResolve;
        private int mReturnAdCount;
        private List<Integer> mFilterAdSourceArray;
        private AdSdkManager.IAdControlInterceptor mAdControlInterceptor;

        public Builder(Context context, int virtualModuleId, String tabCategory,
                AdSdkManager.ILoadAdvertDataListener listener) {
            mContext = context;
            mVirtualModuleId = virtualModuleId;
            mTabCategory = tabCategory;
            mLoadAdvertDataListener = listener;
        }

        public Builder buyuserchannel(String channel) {
            mBuyuserchannel = channel;
            return this;
        }

        public Builder cdays(Integer cdays) {
            mCdays = cdays;
            return this;
        }

        public Builder needShownFilter(boolean needShownFilter) {
            mNeedShownFilter = needShownFilter;
            return this;
        }

        public Builder isNeedDownloadIcon(boolean need) {
            mIsNeedDownloadIcon = need;
            return this;
        }

        public Builder isNeedDownloadBanner(boolean need) {
            mIsNeedDownloadBanner = need;
            return this;
        }

        public Builder isPreResolveBeforeShow(boolean preResolve) {
            mIsPreResolveBeforeShow = preResolve;
            return this;
        }

        public Builder isNeedPreResolve(boolean preResolve) {
            mIsNeedPreResolve = preResolve;
            return this;
        }

        public Builder returnAdCount(int count) {
            mReturnAdCount = count;
            return this;
        }

        public Builder filterAdSourceArray(List<Integer> sources) {
            mFilterAdSourceArray = sources;
            return this;
        }

        public Builder adControlInterceptor(AdSdkManager.IAdControlInterceptor interceptor) {
            mAdControlInterceptor = interceptor;
            return this;
        }

        public AdSdkParamsBuilder build() {
            return new AdSdkParamsBuilder(this);
        }
    }
}
