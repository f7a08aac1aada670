/*
 * Stand-in for the commerce ad SDK's offline ad entry (icon, name, text, link). The stand-in SDK
 * never delivers one; the getters return what was set.
 */
package com.evrotia.commerce.ad.bean;

public class AdInfoBean {

    private int mMapId;
    private String mPackageName;
    private String mName;
    private String mIcon;
    private String mBanner;
    private String mRemdMsg;
    private String mShowCallUrl;

    public int getMapId() {
        return mMapId;
    }

    public void setMapId(int mapId) {
        mMapId = mapId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getBanner() {
        return mBanner;
    }

    public void setBanner(String banner) {
        mBanner = banner;
    }

    public String getRemdMsg() {
        return mRemdMsg;
    }

    public void setRemdMsg(String remdMsg) {
        mRemdMsg = remdMsg;
    }

    public String getShowCallUrl() {
        return mShowCallUrl;
    }

    public void setShowCallUrl(String showCallUrl) {
        mShowCallUrl = showCallUrl;
    }
}
