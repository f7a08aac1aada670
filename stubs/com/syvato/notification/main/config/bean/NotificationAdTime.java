/*
 * Stand-in for the notification ad SDK's NotificationAdTime (outside code: ads, not rebuilt):
 * one time slot of a day, start and end hour.
 */
package com.syvato.notification.main.config.bean;

public class NotificationAdTime {
    private final long mStartTime;
    private final long mEndTime;

    public NotificationAdTime(long startHour, long endHour) {
        mStartTime = startHour;
        mEndTime = endHour;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }
}
