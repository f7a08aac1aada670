/*
 * Static helpers for SVIP status: a per-product cached check, an uncached lookup in
 * SubscriptionDatabaseManager, a hide-ad broadcast and a launcher for SubsPurchaseMainActivity.
 */
package com.nordelor.coolsms.purchase;

import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SvipUtils {
    /**
     * Maps a product id to a Boolean. An entry stays in place until clearSvipCache, even if the
     * store changes in the meantime.
     */
    private static Map cache = new ConcurrentHashMap();

    /**
     * A null or empty id returns false and is not cached. For any other id, the first call stores
     * the result of querySvip with the yearly id, and later calls return that cached value.
     */
    public static boolean checkSvip(Context context, String productId){
        boolean vip;
        if(productId == null || productId.length() == 0){
            vip = false;
        }else{
            Boolean innerV = (Boolean)cache.get(productId);
            if(innerV != null){
                vip = innerV.booleanValue();
            }else{
                vip = querySvip(context, "com.nordelor.sms.svip.yearly");
                cache.put(productId, vip);
            }
        }
        return vip;
    }

    /**
     * Lets the next checkSvip call read the store again.
     */
    public static void clearSvipCache(){
        cache.clear();
    }

    /**
     * Any non-empty id gets the answer of hasYearlySubscription. Null or empty returns false
     * without touching the store.
     */
    public static boolean querySvip(Context context, String productId){
        boolean result;
        if(productId == null || productId.length() == 0){
            result = false;
        }else{
            SubscriptionDatabaseManager mgr = SubscriptionDatabaseManager.getInstance(context.getApplicationContext());
            result = mgr.hasYearlySubscription();
        }
        return result;
    }

    public static void sendHideAdBroadcast(Context mContext) {
        Intent intent = new Intent("com.nordelor.sms.hidead.action");
        mContext.sendBroadcast(intent);
    }

    public static void startSubsActivity(Context context){
        Intent intent = new Intent(context, SubsPurchaseMainActivity.class);
        // If an instance already sits on top, CLEAR_TOP with SINGLE_TOP reuses it through
        // onNewIntent. No request_result extra is set, so the activity stays open after a
        // purchase.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from", 0);
        context.startActivity(intent);
    }

}
