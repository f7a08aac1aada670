/*
 * Stand-in for the notification ad SDK's Config (outside code: ads, not rebuilt): the fetched
 * schedule (slots, minutes after install, minutes between shows, last hour of the day).
 */
package com.syvato.notification.main.config.bean;

import java.util.ArrayList;
import java.util.List;

public class Config {

    private final List<NotificationConfig> mNotificationConfigList = new ArrayList<NotificationConfig>();
    private long mCanShowAdAfterInstallTime;
    private long mShowAdSplit;
    private int mAdEndHourOfDay = 24;

    public List<NotificationConfig> getNotificationConfigList() {
        return mNotificationConfigList;
    }

    public long getCanShowAdAfterInstallTime() {
        return mCanShowAdAfterInstallTime;
    }

    public void setCanShowAdAfterInstallTime(long minutes) {
        mCanShowAdAfterInstallTime = minutes;
    }

    public long getShowAdSplit() {
        return mShowAdSplit;
    }

    public void setShowAdSplit(long minutes) {
        mShowAdSplit = minutes;
    }

    public int getAdEndHourOfDay() {
        return mAdEndHourOfDay;
    }

    public void setAdEndHourOfDay(int hour) {
        mAdEndHourOfDay = hour;
    }
}
