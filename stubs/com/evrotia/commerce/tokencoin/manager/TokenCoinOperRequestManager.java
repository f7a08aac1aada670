/*
 * Stand-in for the coin SDK's TokenCoinOperRequestManager (outside code: billing, not rebuilt):
 * keeps the handler for coin operations; no operation is ever sent.
 */
package com.evrotia.commerce.tokencoin.manager;

import android.content.Context;

import com.evrotia.commerce.tokencoin.http.TokenCoinOperHttpHandler;

public class TokenCoinOperRequestManager {

    private static TokenCoinOperRequestManager sInstance;
    private TokenCoinOperHttpHandler mHandler;

    public static synchronized TokenCoinOperRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new TokenCoinOperRequestManager();
        }
        return sInstance;
    }

    public void init(Context context, TokenCoinOperHttpHandler handler) {
        mHandler = handler;
    }
}
