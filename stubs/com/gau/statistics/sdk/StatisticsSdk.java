/*
 * Stand-in for the second statistics SDK (outside code): collects records and, each time the
 * threshold is reached, hands the batch to the main statistics SDK and tells the listener.
 */
package com.gau.statistics.sdk;

import android.content.Context;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.gau.statistics.sdk.listener.StatisticsListener;

import java.util.ArrayList;
import java.util.List;

public class StatisticsSdk {

    private final Context mContext;
    private final List<String> mPending = new ArrayList<String>();
    private int mThreshold = 1;
    private StatisticsListener mListener;

    public StatisticsSdk(Context context) {
        mContext = context;
    }

    public void setThreshold(int threshold) {
        mThreshold = Math.max(1, threshold);
    }

    public void setListener(StatisticsListener listener) {
        mListener = listener;
    }

    public void add(String record) {
        List<String> batch = null;
        synchronized (mPending) {
            mPending.add(record);
            if (mPending.size() >= mThreshold) {
                batch = new ArrayList<String>(mPending);
                mPending.clear();
            }
        }
        if (batch != null) {
            for (String line : batch) {
                StatisticsManager.getInstance(mContext).upLoadStaticData(line);
            }
            if (mListener != null) {
                mListener.onUploaded(batch.size());
            }
        }
    }
}
