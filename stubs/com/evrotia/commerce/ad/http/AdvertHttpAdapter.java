/*
 * Stand-in for the commerce ad SDK's HTTP queue: runs each added request on one background
 * thread (THttpRequest.execute), in the order added.
 */
package com.evrotia.commerce.ad.http;

import android.content.Context;

import com.gau.net.http.request.THttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvertHttpAdapter {

    private static AdvertHttpAdapter sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AdvertHttpAdapter() {
    }

    public static synchronized AdvertHttpAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdvertHttpAdapter();
        }
        return sInstance;
    }

    /** Queues the request; isAsync is accepted for the callers' form, every request runs queued. */
    public void addTask(final THttpRequest request, boolean isAsync) {
        if (request == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                request.execute();
            }
        });
    }
}
