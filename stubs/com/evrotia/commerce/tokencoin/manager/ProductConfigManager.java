/*
 * Stand-in for the coin SDK's ProductConfigManager (outside code: billing, not rebuilt): holds
 * the one ProductInfo.
 */
package com.evrotia.commerce.tokencoin.manager;

import android.content.Context;

public class ProductConfigManager {

    private static ProductConfigManager sInstance;
    private final ProductInfo mProduct = new ProductInfo();

    public static synchronized ProductConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProductConfigManager();
        }
        return sInstance;
    }

    public void init(Context context, ProductInfo.ProductType productType, String googleAdId) {
        mProduct.mProductType = productType;
        mProduct.mGoogleAdId = googleAdId;
    }

    public void setGoogleAdId(String googleAdId) {
        mProduct.mGoogleAdId = googleAdId;
    }

    public void setIsShowGPFloatWindow(boolean show) {
        mProduct.mIsShowGPFloatWindow = show;
    }

    public ProductInfo getProduct() {
        return mProduct;
    }
}
