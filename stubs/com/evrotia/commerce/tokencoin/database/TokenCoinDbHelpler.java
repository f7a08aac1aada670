/*
 * Stand-in for the coin SDK's database helper (outside code: billing, not rebuilt).
 */
package com.evrotia.commerce.tokencoin.database;

import android.content.Context;

public class TokenCoinDbHelpler {

    private static TokenCoinDbHelpler sInstance;

    public static synchronized TokenCoinDbHelpler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TokenCoinDbHelpler();
        }
        return sInstance;
    }
}
