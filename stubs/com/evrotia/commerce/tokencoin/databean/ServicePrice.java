/*
 * Stand-in for the coin SDK's ServicePrice bean (outside code: billing, not rebuilt).
 */
package com.evrotia.commerce.tokencoin.databean;

public class ServicePrice {
    public int mServiceId;
    public int mAdPosId;
    public double mPrice;
}
