/*
 * Stand-in for the Play Store billing service: billing is reported as available, nothing is
 * owned and no purchase can be started (getBuyIntent answers BILLING_UNAVAILABLE without an
 * intent). Only a test's own call to addPurchase records an owned item; the app still checks
 * its signature.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class LocalBillingService extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final ArrayList<String> sSkus = new ArrayList<String>();
    private static final ArrayList<String> sData = new ArrayList<String>();
    private static final ArrayList<String> sSignatures = new ArrayList<String>();

    /** For tests only: records an owned in-app item as the store would report it. */
    public static synchronized void addPurchase(String sku, String purchaseData, String signature) {
        sSkus.add(sku);
        sData.add(purchaseData);
        sSignatures.add(signature);
    }

    /** For tests only: forgets every recorded item. */
    public static synchronized void clearPurchases() {
        sSkus.clear();
        sData.clear();
        sSignatures.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        synchronized (LocalBillingService.class) {
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(sSkus));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sData));
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(sSignatures));
        }
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_UNAVAILABLE;
    }
}
