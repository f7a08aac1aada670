/*
 * Stand-in for the coin SDK's ServicePriceHttpHandler (outside code: billing, not rebuilt): the
 * coin price service is not available, so every query fails.
 */
package com.evrotia.commerce.tokencoin.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gau.http.adapter.HttpAdapter;

import java.util.List;

public class ServicePriceHttpHandler {

    /** The error code for a query that the service did not answer. */
    public static final int ERROR_SERVICE_UNAVAILABLE = -1;

    public interface IServicePriceQueryListener {
        /** list holds ServicePrice objects. */
        void onServicePriceQuerySuccess(List list);

        void onServicePriceQueryFail(int errorCode);
    }

    public ServicePriceHttpHandler(Context context, HttpAdapter adapter) {
    }

    public void query(int[] serviceIds, int[] adPosIds, final IServicePriceQueryListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServicePriceQueryFail(ERROR_SERVICE_UNAVAILABLE);
            }
        });
    }
}
