/*
 * Stand-in for the coin SDK's TokenCoinStatistics (outside code: ads, not rebuilt): the offers
 * shown are handed to the statistics SDK.
 */
package com.evrotia.commerce.tokencoin.util;

import android.content.Context;

import com.gau.go.gostaticsdk.StatisticsManager;

public class TokenCoinStatistics {

    public static void showAppAds(Context context, String mapids, String advPosId) {
        StatisticsManager.getInstance(context).upLoadStaticData("tokencoin||f000||" + mapids + "||" + advPosId);
    }
}
