/*
 * Stand-in for the commerce HTTP adapter (outside code): a queue of requests to the coin
 * service. The coin service is not rebuilt, so the adapter only names its owner.
 */
package com.gau.http.adapter;

import android.content.Context;

public class HttpAdapter {

    private final Context mContext;

    public HttpAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
