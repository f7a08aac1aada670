/*
 * Reloads the stored subscription purchases from in-app billing in the background and hands the
 * resulting Inventory to a listener on the main thread. refresh() passes setupIab to
 * ThreadPoolHelper. A successful setup starts an asynchronous inventory query for the yearly SKU,
 * and that query's result replaces the records in SubscriptionDatabaseManager before the inventory
 * is posted through the handler. A failed setup, a failed query or a null helper posts an empty
 * Inventory instead, so the listener still gets called on those paths. Each refresh builds a new
 * IabHelper in the shared field.
 */
package com.nordelor.coolsms.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.IabBroadcastReceiver;
import com.nordelor.coolsms.purchase.util.IabHelper;
import com.nordelor.coolsms.purchase.util.IabResult;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.ThreadPoolHelper;

import java.util.ArrayList;
import java.util.List;

public class SvipSubsRefreshManager implements IabBroadcastReceiver.Listener{
    private Context context;
    private IabHelper iabHelper;
    private Handler handler;
    private InventoryListener listener;

    public interface InventoryListener {
        void onInventoryLoaded(Inventory inventory);
    }

    public SvipSubsRefreshManager(Context context, final InventoryListener listener) {
        // The application context is what both IabHelper and SubscriptionDatabaseManager receive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Bound to the main looper, so onInventoryLoaded runs on the UI thread whatever thread the
        // billing callbacks use.
        this.handler = new Handler(this.context.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message code 1 carries both real and empty inventories; any other code is
                    // ignored.
                    case 1:
                        Inventory inventory = (Inventory) msg.obj;
                        if (Loger.isD()) Loger.d("SvipSubsRefreshManager", "handleMessage inventory = " + inventory);
                        if (listener != null) {
                            listener.onInventoryLoaded(inventory);
                        }
                        break;
                }
            }
        };
    }

    public void refresh(){
        if (Loger.isD()) Loger.d("SvipSubsRefreshManager","doRefresh()");
        // Setup is started from a pool thread rather than the caller's thread.
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                setupIab();
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryListener queryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                postEmptyInventory();
                return;
            };

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                postEmptyInventory();
                return;
            }

            if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Query inventory was successful.");

            // The store is replaced before the message is posted, so a listener that reads the
            // store sees the new purchases.
            SubscriptionDatabaseManager.getInstance(context).replaceAll(inventory.getAllPurchases());

            if (handler != null) {
                Message msg = handler.obtainMessage(1);
                msg.obj = inventory;
                handler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onPurchasesUpdated() {
    }
    private void setupIab(){
        if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Creating IAB helper.");
        // Replaces any helper created by an earlier refresh.
        iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.enableDebugLogging(true);
        if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Starting setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    postEmptyInventory();
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null){
                    postEmptyInventory();
                    return;
                };

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (Loger.isD()) Loger.d("SvipSubsRefreshManager","Setup successful. Querying inventory.");
                try {
                    // The subscription SKU list comes from buildSkuList, and the result arrives in
                    // queryListener.
                    iabHelper.queryInventoryAsync(false, null, buildSkuList(), queryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    logError("Error querying inventory. Another async operation in progress.");
                } catch (Throwable e){
                }
            }
        });
    }

    private void logError(String msg) {
        // Output appears only when debug logging is on.
        if (Loger.isD())  Loger.e("SvipSubsRefreshManager","complain msg : " + msg);
    }

    private List buildSkuList(){
        List result = new ArrayList();
        result.add("com.nordelor.sms.svip.yearly");
        return result;
    }

    /**
     * Gives the listener a non-empty-safe object on the failure paths that reach here, so it does
     * not need a null check.
     */
    private void postEmptyInventory(){
        if (handler != null) {
            Message msg = handler.obtainMessage(1);
            msg.obj = new Inventory();
            handler.sendMessage(msg);
        }
    }
}
