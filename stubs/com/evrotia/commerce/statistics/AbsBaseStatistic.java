/*
 * Stand-in for the commerce SDK's AbsBaseStatistic (outside code): hands a finished statistics
 * record to the statistics SDK under its log sequence and function id.
 */
package com.evrotia.commerce.statistics;

import android.content.Context;

import com.gau.go.gostaticsdk.StatisticsManager;

public abstract class AbsBaseStatistic {

    protected static void uploadStatisticData(Context context, int logSeq, int funId, StringBuffer buffer) {
        if (context == null || buffer == null) {
            return;
        }
        StatisticsManager.getInstance(context).upLoadStaticData(logSeq, funId, buffer.toString());
    }
}
