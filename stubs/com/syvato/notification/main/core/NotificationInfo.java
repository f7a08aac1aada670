/*
 * Stand-in for the notification ad SDK's NotificationInfo (outside code: ads, not rebuilt): the
 * notification on screen and the ad behind it.
 */
package com.syvato.notification.main.core;

import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.syvato.notification.main.config.bean.NotificationConfig;

public class NotificationInfo {

    private final String mId = String.valueOf(System.currentTimeMillis());
    private NotificationConfig mConfig;
    private AdModuleInfoBean mAdModuleInfoBean;
    private AdInfoBean mAdInfoBean;

    public String getId() {
        return mId;
    }

    public NotificationConfig getConfig() {
        return mConfig;
    }

    public void setConfig(NotificationConfig config) {
        mConfig = config;
    }

    public AdModuleInfoBean getAdModuleInfoBean() {
        return mAdModuleInfoBean;
    }

    public void setAdModuleInfoBean(AdModuleInfoBean bean) {
        mAdModuleInfoBean = bean;
    }

    public AdInfoBean getAdInfoBean() {
        return mAdInfoBean;
    }

    public void setAdInfoBean(AdInfoBean bean) {
        mAdInfoBean = bean;
    }
}
