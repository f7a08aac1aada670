/*
 * Stand-in for the commerce SDK's NetStateObserver (outside code): listens to connectivity
 * broadcasts and tells the registered listeners when the network or Wi-Fi comes and goes.
 */
package com.jb.ga0.commerce.util.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jb.ga0.commerce.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class NetStateObserver {

    public interface OnNetStateChangeListener {
        void onNetStateChanged(boolean isNetAvailable);

        void onWifiStateChanged(boolean isWifiEnable);
    }

    private static NetStateObserver sInstance;
    private final Context mContext;
    private final List<OnNetStateChangeListener> mListeners = new ArrayList<OnNetStateChangeListener>();
    private boolean mNetAvailable;
    private boolean mWifi;

    private NetStateObserver(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mNetAvailable = NetUtil.isNetWorkAvailable(mContext);
        mWifi = NetUtil.isWifiEnable(mContext);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized NetStateObserver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetStateObserver(context);
        }
        return sInstance;
    }

    public void registerListener(OnNetStateChangeListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(OnNetStateChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    void onConnectivityChanged() {
        boolean net = NetUtil.isNetWorkAvailable(mContext);
        boolean wifi = NetUtil.isWifiEnable(mContext);
        List<OnNetStateChangeListener> copy;
        synchronized (mListeners) {
            copy = new ArrayList<OnNetStateChangeListener>(mListeners);
        }
        for (OnNetStateChangeListener l : copy) {
            if (net != mNetAvailable) {
                l.onNetStateChanged(net);
            }
            if (wifi != mWifi) {
                l.onWifiStateChanged(wifi);
            }
        }
        mNetAvailable = net;
        mWifi = wifi;
    }
}
