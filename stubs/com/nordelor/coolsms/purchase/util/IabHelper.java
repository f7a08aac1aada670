/*
 * Stand-in for the Play billing helper (setup, inventory query, purchase flow). No billing
 * service is rebuilt: setup reports that billing is unavailable, inventory queries and purchase
 * flows end in failure, so nothing is ever owned through it. Results are delivered on the main
 * thread.
 */
package com.nordelor.coolsms.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nordelor.coolsms.util.Loger;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned"
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    /**
     * The context and key are ignored here; the sample Play billing helper keeps the context and
     * checks purchase signatures with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Setup binds no service here and always reports billing unavailable; the sample helper binds
     * the Play Store billing service and reports OK when in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = unavailable("Billing service unavailable on device.");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public void startSetup(final SetupFinishedListener listener) {
        final IabResult result = unavailable("Billing service unavailable on device.");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
            final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final IabResult result = unavailable("Billing service unavailable on device.");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, null);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        failPurchase(listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        failPurchase(listener);
    }

    /** No purchase flow is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * The sample helper also names its own negative error codes; here every code outside 0 to 8 is
     * Unknown.
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }

    private void failPurchase(final OnIabPurchaseFinishedListener listener) {
        final IabResult result = unavailable("Purchase is not possible: billing unavailable.");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    private IabResult unavailable(String message) {
        if (debugLogging && Loger.isD()) {
            Loger.d(TAG, message);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, message);
    }

    /**
     * Once disposed, calls here just drop their callback, while the sample helper throws
     * IllegalStateException from its calls after dispose.
     */
    private void post(Runnable r) {
        if (!disposed) {
            mainHandler.post(r);
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface QueryInventoryListener extends QueryInventoryFinishedListener {
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
