/*
 * Stand-in for the commerce ad SDK's JSON answer operator: the stand-in request hands the answer
 * text on unchanged, so the operator only records whether the answer is expected compressed.
 */
package com.evrotia.commerce.ad.http;

public class AdvertJsonOperator {

    private final boolean mIsZip;

    public AdvertJsonOperator(boolean isZip) {
        mIsZip = isZip;
    }

    public boolean isZip() {
        return mIsZip;
    }
}
