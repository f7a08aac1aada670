/*
 * Stand-in for the coin SDK's ProductInfo (outside code: billing, not rebuilt): the product's
 * settings that the SDK keeps.
 */
package com.evrotia.commerce.tokencoin.manager;

import android.content.Context;

public class ProductInfo {

    public enum ProductType {
        CoolSms(1);

        private final int mValue;

        ProductType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public ProductType mProductType;
    public String mGoogleAdId;
    public boolean mIsShowGPFloatWindow;
    public boolean mIsRequireUsersTag;
    public int mStatisticsProductId;
    public int mAdvPosId;
    public boolean mIsBuyUsers;

    public void setAdvPosId(Context context, int advPosId) {
        mAdvPosId = advPosId;
    }

    public void setBuyUsersTag(boolean isBuyUsers) {
        mIsBuyUsers = isBuyUsers;
    }
}
