/*
 * Stand-in for the coin SDK's TokenCoinOperHttpHandler (outside code: billing, not rebuilt).
 */
package com.evrotia.commerce.tokencoin.http;

import android.content.Context;

import com.gau.http.adapter.HttpAdapter;

public class TokenCoinOperHttpHandler {

    public TokenCoinOperHttpHandler(Context context, HttpAdapter adapter) {
    }
}
