/*
 * Stand-in for the coin SDK's CommodityInfo bean (outside code: billing, not rebuilt): a thing
 * to buy with coins.
 */
package com.evrotia.commerce.tokencoin.databean;

import android.text.TextUtils;

public class CommodityInfo {
    public String mCommodityId;
    public int mPoints;
    public String mExtra;

    public CommodityInfo(String commodityId, int points, String extra) {
        mCommodityId = commodityId;
        mPoints = points;
        mExtra = extra;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mCommodityId) && mPoints >= 0;
    }

    @Override
    public String toString() {
        return "CommodityInfo[id=" + mCommodityId + ", points=" + mPoints + ", extra=" + mExtra + "]";
    }
}
