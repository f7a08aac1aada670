/*
 * Stand-in for the coin SDK's AppAdDataBean (outside code: ads, not rebuilt): one app offer of
 * the coin wall.
 */
package com.evrotia.commerce.tokencoin.databean;

public class AppAdDataBean {
    private int mMapid;
    private int mAdvPosid;
    private String mAppName;
    private String mPackageName;
    private String mIconUrl;
    private int mIntegral;
    private double mScore;

    public int getMapid() {
        return mMapid;
    }

    public int getAdvPosid() {
        return mAdvPosid;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public int getIntegral() {
        return mIntegral;
    }

    public double getScore() {
        return mScore;
    }
}
