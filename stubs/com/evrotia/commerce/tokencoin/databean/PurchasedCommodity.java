/*
 * Stand-in for the coin SDK's PurchasedCommodity bean (outside code: billing, not rebuilt).
 */
package com.evrotia.commerce.tokencoin.databean;

public class PurchasedCommodity {
    public String mCommodityId;
    public long mPurchaseTime;
}
