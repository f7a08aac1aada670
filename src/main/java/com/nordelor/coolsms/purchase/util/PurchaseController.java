/*
 * Wraps IabHelper for in-app purchases and reports the outcomes to a PurchaseListener. Calls are
 * expected in this order: construct, setUp, wait for onSetupFinished(true), then queryInventory or
 * a launch method, with the activity's results forwarded to handleActivityResult and dispose
 * called last. Purchase and inventory callbacks post numbered messages that handleMessage turns
 * into toasts and listener calls on the handler's thread. Setup results reach the listener
 * directly. After dispose, the helper and the listener are null, so late callbacks end without
 * reaching the listener.
 */
package com.nordelor.coolsms.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.Loger;

import java.util.List;

public class PurchaseController {

    /**
     * The in-app and subscription flows share this one request code.
     */
    static final int RC_REQUEST = 10001; // 随意

    private static final String TAG = "IabHelperController";

    private static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Sent with every purchase and checked again by verifyPurchase; a completed purchase whose
     * payload differs is reported as a failure.
     */
    private static final String DEVELOPER_PAYLOAD = "YOUR_DEVELOPER_PAYLOAD";

    private IabHelper iabHelper;

    private PurchaseListener listener;

    private Handler handler;

    private Context context;

    private boolean setupComplete = false;

    public PurchaseController(Context context, PurchaseListener listener) {
        // Keeps the application context, so the toasts and string lookups do not hold on to the
        // calling activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        createHandler();
    }

    public void setUp() {
        setUpHelper();
    }

    private void createHandler() {
        // A Handler created with no arguments binds to the looper of the constructing thread, so
        // the controller must be built on a looper thread such as the main thread, where the
        // toasts and listener calls then run.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 0 means the purchase succeeded with the Purchase in obj, 1 means
                // it failed, 2 means setup failed, 3 means the inventory query succeeded with the
                // Inventory in obj, and 4 means the query failed.
                switch (msg.what) {
                    case 0://purchase success
                        String sucMsg = context.getString(R.string.purchase_combo_level1_buy_success);
                        Toast.makeText(context, sucMsg, Toast.LENGTH_SHORT).show();
                        Purchase p = (Purchase) msg.obj;
                        if (listener != null) {
                            listener.onPurchaseFinished(true, p);
                        }
                        break;
                    case 1://purchase failed
                        String errMsg = context.getString(R.string.purchase_combo_level1_buy_failed);
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onPurchaseFinished(false, null);
                        }
                        break;
                    // Shows only a toast; the setup failure reaches the listener directly from
                    // setUpHelper.
                    case 2:
                        Toast.makeText(context,
                                R.string.svip_subs_no_market_found,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3://query inventory success
                        Inventory inventory = (Inventory) msg.obj;
                        if (listener != null) {
                            listener.onQueryInventoryFinished(true, inventory);
                        }
                        break;
                    case 4:
                        if (listener != null) {
                            listener.onQueryInventoryFinished(false, null);
                        }
                        break;
                }
            }
        };
    }

    private void setUpHelper() {
        if (Loger.isD()) {
            Loger.d(TAG, "Creating IAB helper.");
        }
        iabHelper = new IabHelper(context, BASE64_ENCODED_PUBLIC_KEY);
        // enable debug logging (for a production application, you should set this to false).
        iabHelper.enableDebugLogging(true);
        if (Loger.isD()) {
            Loger.d(TAG, "Starting setup.");
        }
        // Setup finishes asynchronously, and setupComplete becomes true only after the callback
        // reports success and the helper still exists.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (Loger.isD()) {
                    Loger.d(TAG, "Setup finished.");
                }
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                    if (listener != null) {
                        listener.onSetupFinished(false);
                    }
                    return;
                }

                // A successful result can arrive after dispose has cleared iabHelper; setup is
                // then reported as failed and setupComplete stays false.
                if (iabHelper == null) {
                    if (listener != null) {
                        listener.onSetupFinished(false);
                    }
                    return;
                }

                setupComplete = true;

                if (listener != null) {
                    listener.onSetupFinished(true);
                }

                if (Loger.isD()) {
                    Loger.d(TAG, "Setup successful. Querying inventory.");
                }
            }
        });
    }

    public boolean isSetupComplete() {
        return setupComplete;
    }

    /**
     * Needs setUp to have created iabHelper. A call that overlaps another async operation is
     * logged and dropped, and any other exception, including one from a null helper, is swallowed,
     * so the listener hears nothing in either case.
     */
    public void queryInventory(boolean querySkuDetails, List moreItemSkus,
            List moreSubsSkus) {
        try {
            iabHelper.queryInventoryAsync(querySkuDetails,
                    moreItemSkus, moreSubsSkus, queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
        } catch (Throwable ex) {
            // do nothing
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener queryInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Turns the inventory result into message 3 carrying the Inventory, or into message 4 when
        // the controller was disposed or the query failed.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (Loger.isD()) {
                Loger.d(TAG, "Query inventory finished.");
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                logError("mIabHelper is null");
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                }
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                }
                return;
            }

            if (Loger.isD()) {
                Loger.d(TAG, "Query inventory was successful.");
            }

            if (handler != null) {
                Message msg = handler.obtainMessage(3);
                msg.obj = inventory;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Unlike queryInventory, this catches only the in-progress exception, so calling it before
     * setUp lets the null-helper exception reach the caller.
     */
    public void launchPurchaseFlow(Activity activity, String skuId) {
        if (Loger.isD()) {
            Loger.d(TAG, "Launching purchase flow for gas inappPurchase.");
        }
        try {
            iabHelper.launchPurchaseFlow(activity, skuId, RC_REQUEST,
                    purchaseListener,
                    DEVELOPER_PAYLOAD);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Same as launchPurchaseFlow, but starts a subscription purchase.
     */
    public void launchSubscriptionFlow(Activity activity, String skuId) {
        if (Loger.isD()) {
            Loger.d(TAG, "Launching purchase flow for gas subscription.");
        }
        try {
            iabHelper.launchSubscriptionPurchaseFlow(activity, skuId, RC_REQUEST,
                    purchaseListener,
                    DEVELOPER_PAYLOAD);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Checks run in order: if the controller was disposed, it ends silently with no message; a
     * billing failure or a payload mismatch sends message 1; only a purchase that passes all three
     * checks is posted as message 0.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (Loger.isD()) {
                Loger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            }

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                return;
            }
            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                return;
            }

            if (Loger.isD()) {
                Loger.d(TAG, "Purchase successful.");
            }

            if (handler != null) {
                Message msg = handler.obtainMessage(0);
                msg.obj = purchase;
                handler.sendMessage(msg);
            }
        }
    };

    private boolean verifyPurchase(Purchase purchase) {
        // Calling equals on the constant gives false, not an exception, when the returned payload
        // is null.
        return DEVELOPER_PAYLOAD.equals(purchase.getDeveloperPayload());
    }

    private void logError(String msg) {
        if (Loger.isD()) {
            Loger.e(TAG, "complain msg : " + msg);
        }
    }

    /**
     * Returns false when the helper was never set up or has been disposed, leaving the activity to
     * handle the result itself; otherwise IabHelper decides.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper == null ? false : iabHelper
                .handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the listener first, so messages still queued on the handler skip their listener
     * calls, then disposes and drops the helper so pending callbacks see null.
     */
    public void dispose() {
        this.listener = null;

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Implemented by the caller. The inventory and purchase methods run on the handler's thread,
     * while onSetupFinished is called straight from the setup callback.
     */
    public interface PurchaseListener {

        void onSetupFinished(boolean success);

        void onQueryInventoryFinished(boolean success, Inventory inventory);

        void onPurchaseFinished(boolean success, Purchase purchase);
    }
}
