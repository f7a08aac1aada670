/*
 * Stand-in for the coin SDK's PurchasedCommodityHttpRequest (outside code: billing, not
 * rebuilt): the purchase service is not available, so the query fails (nothing bought).
 */
package com.evrotia.commerce.tokencoin.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrotia.commerce.tokencoin.databean.PurchasedCommodity;
import com.gau.http.adapter.HttpAdapter;

import java.util.List;

public class PurchasedCommodityHttpRequest {

    public interface IPurchasedCommodityRequestListener {
        void onPurchasedCommodityReqSuccess(List<PurchasedCommodity> purchasedCommoditys);

        void onPurchasedCommodityReqFail();
    }

    public static void queryCommoditysIsPuchased(Context context, String accountId, List commodityIds,
            HttpAdapter adapter, final IPurchasedCommodityRequestListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasedCommodityReqFail();
            }
        });
    }
}
