/*
 * Stand-in for the coin SDK's HttpAdapterProvider (outside code: billing, not rebuilt).
 */
package com.evrotia.commerce.tokencoin.manager;

import android.content.Context;

import com.gau.http.adapter.HttpAdapter;

public class HttpAdapterProvider {

    private static HttpAdapter sDefault;
    private static HttpAdapter sTokenCoinOper;

    public static synchronized HttpAdapter getDefaultHttpAdapter(Context context) {
        if (sDefault == null) {
            sDefault = new HttpAdapter(context);
        }
        return sDefault;
    }

    public static synchronized HttpAdapter getTokenCoinOperHttpAdapter(Context context) {
        if (sTokenCoinOper == null) {
            sTokenCoinOper = new HttpAdapter(context);
        }
        return sTokenCoinOper;
    }
}
