/*
 * Stand-in for the notification ad SDK's NotificationConfig (outside code: ads, not rebuilt):
 * one notification slot (config id, ad module, layout, button style and the hours it may show).
 */
package com.syvato.notification.main.config.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NotificationConfig implements Parcelable {

    private String mConfigId;
    private String mAdModuleId;
    private int mAdLayout;
    private int mBtnStyle;
    private List<NotificationAdTime> mAdTimeList = new ArrayList<NotificationAdTime>();

    public NotificationConfig(String configId, String adModuleId, int adLayout, int btnStyle) {
        mConfigId = configId;
        mAdModuleId = adModuleId;
        mAdLayout = adLayout;
        mBtnStyle = btnStyle;
    }

    protected NotificationConfig(Parcel in) {
        mConfigId = in.readString();
        mAdModuleId = in.readString();
        mAdLayout = in.readInt();
        mBtnStyle = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            mAdTimeList.add(new NotificationAdTime(in.readLong(), in.readLong()));
        }
    }

    public String getConfigId() {
        return mConfigId;
    }

    public String getAdModuleId() {
        return mAdModuleId;
    }

    public int getAdLayout() {
        return mAdLayout;
    }

    public int getBtnStyle() {
        return mBtnStyle;
    }

    public List<NotificationAdTime> getAdTimeList() {
        return mAdTimeList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfigId);
        dest.writeString(mAdModuleId);
        dest.writeInt(mAdLayout);
        dest.writeInt(mBtnStyle);
        dest.writeInt(mAdTimeList.size());
        for (NotificationAdTime t : mAdTimeList) {
            dest.writeLong(t.getStartTime());
            dest.writeLong(t.getEndTime());
        }
    }

    public static final Creator<NotificationConfig> CREATOR = new Creator<NotificationConfig>() {
        @Override
        public NotificationConfig createFromParcel(Parcel in) {
            return new NotificationConfig(in);
        }

        @Override
        public NotificationConfig[] newArray(int size) {
            return new NotificationConfig[size];
        }
    };
}
