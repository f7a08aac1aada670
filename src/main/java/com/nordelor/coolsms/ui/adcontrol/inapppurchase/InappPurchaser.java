/*
 * Drives Play in-app billing (API version 3, type inapp) for one product: binds the billing
 * service, checks support, restores owned purchases, launches the buy flow and verifies the
 * result. Calls made before the service binds park their callback in a field, show a spinner and
 * start a ConnectTimer. Its ticks post the matching code to WaitConnectHandler once the service is
 * bound, or it posts 999 on timeout so the parked callback gets false. Service calls run in
 * AsyncTasks that deliver to callbacks in onPostExecute. The hosting Activity must forward
 * onActivityResult, and destroy unbinds.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.Loger;

import java.security.PublicKey;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InappPurchaser {

    /**
     * The SKU that querySkus asks details for: the app prefix followed by .noads.
     */
    public static final String noAdsProductId = AppConstants.appPrefix + ".noads";

    /**
     * Base64 X.509 RSA public key that every purchase signature is checked against.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs/xVWkDDxlRbEYFLJNL3MZojmHQvXBp4ms8gFdJgt9xZJSHH8QgoVuzFoOEodIOeRmF4iywPl6bfrc2NddmZ2YgDGpLzLyPH9KN6njGwgWmkGW+zOgwSI85hlLk7JR7z+rG4Ucus+GNBiMSoITmwsTmVljtR0ZUEGqtETuk6CtJjRWv/sIIiV4AWtKHdFZCB494wEkBIX4yMH1d9iEuTdoPA+V2QCtL+DEMvOlLGWtA7zLLv3TJbgx+AfAnB5mY+xGH18hMvu7c384PW0SLxBvXTaM3Bfhg4LbdlNwcg2/gxit23bb2XrJHVSTKONMWa9E93FRlkdUKgylsJdZl4GwIDAQAB";

    /**
     * Gives false for null or empty input and for any Throwable from key parsing or verification,
     * so the restore loop simply skips a malformed entry.
     */
    private static boolean isSignatureValid(String purchaseData, String dataSignature) {
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(dataSignature)) {
            return false;
        }
        try {
            PublicKey key = SignatureVerifier.generatePublicKey(BASE64_PUBLIC_KEY);
            return SignatureVerifier.verify(key, purchaseData, dataSignature);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Used for dialogs, the package name and starting the buy intent; null when built with the
     * no-argument constructor and after destroy.
     */
    private Activity activity;
    /**
     * Must be set through setProduct before purchases are restored or bought, since the restore
     * task and both purchase paths dereference it.
     */
    private Product product;

    private WaitConnectHandler waitHandler;
    /**
     * Callbacks parked while waiting for the service; WaitConnectHandler picks the one matching
     * its message code, and all but the purchase callback are cleared once resumed.
     */
    private RestoreCallback restoreCallback;
    private SkuCallback skuCallback;
    private PurchaseCallback purchaseCallback;
    private BillingSupportCallback billingSupportCallback;
    private ProgressDialog progressDialog;

    private IInAppBillingService billingService;
    /**
     * Null until checked and again after a disconnect; otherwise the cached result of
     * isBillingSupported returning 0.
     */
    private Boolean billingSupported;

    /**
     * Only one wait runs at a time; see startConnectTimer.
     */
    private ConnectTimer connectTimer;

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Binding goes through the application context, and the result arrives later in
     * serviceConnection; billingService is always null at this point, so the bind always runs.
     */
    public InappPurchaser(Activity activity) {
        this.activity = activity;
        waitHandler = new WaitConnectHandler();

        if (billingService == null) {
            Intent intent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            activity.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Binds through the application object and leaves activity null.
     */
    public InappPurchaser() {
        waitHandler = new WaitConnectHandler();

        if (billingService == null) {
            Intent intent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            MmsApp.getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * If support is known to be false, it toasts and reports false. If the service is not yet
     * bound, it parks the callback, shows a spinner and waits up to 10 s, checking once a second;
     * when the service binds, code 2 launches the buy flow directly and skips the owned-purchase
     * check. When bound, it first restores: an owned product reports true at once, otherwise the
     * buy flow starts and its outcome arrives through onActivityResult.
     */
    public void purchase(final PurchaseCallback callback) {
        if (billingSupported != null && billingSupported == false) {
            Toast.makeText(activity, activity.getString(R.string.getjar_connect_gservice_failed), Toast.LENGTH_SHORT)
                    .show();
            if (callback != null)
                callback.onResult(false);
            return;
        }

        if (billingService == null) {
            this.purchaseCallback = callback;

            showProgress(activity.getString(R.string.getjar_connecting));

            // If an earlier wait is still running, this returns false and no new timer starts,
            // while the callback stays parked.
            startConnectTimer(10 * 1000,1000, 2);
            return;
        }

        queryPurchases(new RestoreCallback() {

            @Override
            public void onResult(boolean result) {
                if (result) {
                    if(callback!=null)callback.onResult(true);
                    return;
                }
                purchaseCallback = callback;
                launchPurchaseFlow();
            }
        });
    }

    /**
     * Requests a buy intent for the product and starts it with request code 1009, the code
     * onActivityResult filters on. Any Throwable, such as a null bundle or a missing BUY_INTENT,
     * ends in a toast, and the parked purchase callback is not invoked here.
     */
    private void launchPurchaseFlow() {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(
                    3,
                    activity.getPackageName(),
                    product.getProductId(),
                    "inapp",
                    "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"/* Developer payload */
            );
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1009,
                    new Intent(),
                    Integer.valueOf(0),
                    Integer.valueOf(0),
                    Integer.valueOf(0));

        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(MmsApp.getApplication(),
                    MmsApp.getApplication().getString(R.string.anonymous_message_start_purchase_fail),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs PurchaseQueryTask even when unbound; the task's service call then throws, is caught,
     * and the callback gets false.
     */
    private void queryPurchases(RestoreCallback callback) {
        if (billingService == null) {
            Toast.makeText(activity, activity.getString(R.string.getjar_connect_gservice_failed), Toast.LENGTH_SHORT)
                    .show();
        }
        PurchaseQueryTask purchaseQueryTask = new PurchaseQueryTask();
        purchaseQueryTask.execute(callback);
    }

    /**
     * Packs the SKU list and the callback into one Object[] inside an Object[][] so SkuQueryTask
     * can unpack both from params[0].
     */
    private void querySkus(SkuCallback callback) {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(noAdsProductId);
        SkuQueryTask queryTask = new SkuQueryTask();
        queryTask.execute(new Object[][]{{skus, callback}});
    }

    /**
     * A cached answer is delivered synchronously. A bound but unchecked service runs
     * BillingSupportTask with a spinner. Otherwise the callback is parked and a 10 s wait with
     * code 3 starts. A null callback does nothing.
     */
    public void requestBillingSupport(BillingSupportCallback callback) {
        if (callback == null) return;
        if (billingSupported != null && callback != null) {
            callback.onResult(billingSupported);
        } else if (billingService != null) {
            checkBillingSupport(callback);
        } else {
            billingSupportCallback = callback;
            showProgress("Connecting Service...");
            startConnectTimer(10 * 1000,1000, 3);
        }
    }

    /**
     * Used both directly and after a wait resumes; an unbound service or a cached answer is
     * delivered at once without starting a task.
     */
    private void checkBillingSupport(BillingSupportCallback callback) {
        if (callback == null) return;
        if (billingService == null) {
            callback.onResult(false);
            return;
        }
        if (billingSupported != null) {
            if (callback != null)
                callback.onResult(this.billingSupported);
            return;
        }
        BillingSupportTask billingSupportTask = new BillingSupportTask();
        billingSupportTask.setShowProgressDialog(true);
        billingSupportTask.execute(callback);
    }

    /**
     * Returns false and leaves the running timer alone if the previous one has not finished; a
     * finished one is cancelled and replaced. Example: (10000, 1000, 3) checks about every second
     * for 10 s and posts code 3 once the service is bound, or posts 999 with arg1 3 if it never
     * is.
     */
    private boolean startConnectTimer(long millis,long interval,int what) {
        if(connectTimer!= null){
            if(!connectTimer.isFinished()){
                return false;
            }else{
                connectTimer.cancel();
            }
        }
        connectTimer = new ConnectTimer(millis,interval,what);
        connectTimer.start();
        return true;
    }

    /**
     * Only request code 1009 with RESULT_OK is processed; a cancelled flow returns without calling
     * the purchase callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1009)
            return;
        if (resultCode == ((int) Activity.RESULT_OK)) {
            PurchaseResultTask resultTask = new PurchaseResultTask();
            resultTask.execute(data);
        }
    }

    /**
     * Unbinds only while the service is connected, dismisses any spinner and drops the activity
     * reference.
     */
    public void destroy() {
        if (billingService != null) {
            activity.getApplicationContext().unbindService(serviceConnection);
        }

        hideProgress();
        if (activity != null) {
            activity = null;
        }
    }

    /**
     * On connect, stores the service interface and runs a silent support check that fills
     * billingSupported.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes later calls wait for the service again and re-check support.
            billingService = null;
            billingSupported = null;
            return;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            BillingSupportTask billingSupportTask = new BillingSupportTask();
            billingSupportTask.setShowProgressDialog(false);
            billingSupportTask.execute(new BillingSupportCallback() {

                @Override
                public void onResult(boolean result) {
                    if (Loger.isD()) {
                        Loger.i("InappPurchase", "onServiceConnected() -- > reslut = " + result);
                    }
                }
            });
            return;
        }

    };

    /**
     * Reuses one lazily created spinner dialog; any Throwable from show is ignored.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setCancelable(true);
        progressDialog.setMessage(message);

        try {
            progressDialog.show();
        } catch (Throwable e) {
        }
    }

    /**
     * The field is cleared even when the dialog was not showing, so the next showProgress creates
     * a new dialog.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
            }
        }
        progressDialog = null;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the purchaser. Codes 1 to 4 resume the parked operation once the service is
     * bound. Code 999 is the timeout, and its arg1 names which parked callback gets a failure.
     */
    private class WaitConnectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Every message, success or timeout, ends the wait, so the spinner goes first.
            hideProgress();
            switch (msg.what) {
                case 1:
                    // restore
                    queryPurchases(restoreCallback);
                    restoreCallback = null;
                    break;
                case 2:
                    // purchase
                    launchPurchaseFlow();
                    break;
                case 3:
                    // querysupport
                    checkBillingSupport(billingSupportCallback);
                    billingSupportCallback = null;
                    break;
                case 4:
                    // querysku
                    querySkus(skuCallback);
                    skuCallback = null;
                    break;
                case 999:
                    // After a timeout only the support callback is cleared; the others stay in
                    // their fields. The SKU callback receives null as its failure value.
                    if (msg.arg1 == 1 && restoreCallback != null) {
                        restoreCallback.onResult(false);
                    }
                    if (msg.arg1 == 2 && purchaseCallback != null) {
                        purchaseCallback.onResult(false);
                    }
                    if (msg.arg1 == 3 && billingSupportCallback != null) {
                        billingSupportCallback.onResult(false);
                        billingSupportCallback = null;
                    }
                    if (msg.arg1 == 4 && skuCallback != null) {
                        skuCallback.onSkuResult(null);
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    }
    /**
     * Each tick checks whether the service has bound. The first tick that sees it posts
     * messageWhat once and sets finished, which also stops onFinish from posting the 999 timeout.
     */
    private class ConnectTimer extends CountDownTimer {

        private int messageWhat;
        private boolean finished = false;

        public ConnectTimer(long millisInFuture, long countDownInterval, int messWhat) {
            super(millisInFuture, countDownInterval);
            this.messageWhat = messWhat;
        }

        public boolean isFinished(){
            return finished;
        }

        @Override
        public void onFinish() {
            if (!finished) {
                Message msg = waitHandler.obtainMessage(999);
                msg.arg1 = messageWhat;
                waitHandler.sendMessage(msg);
            }
            finished = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (billingService != null && !finished) {
                waitHandler.sendEmptyMessage(messageWhat);
                finished = true;
            }
        }

    }


    /**
     * Calls isBillingSupported(3, package, inapp) off the main thread; response 0 means supported.
     * The answer is cached in billingSupported from the worker thread, and any Throwable returns
     * false without caching.
     */
    private class BillingSupportTask extends AsyncTask<BillingSupportCallback, Void, Boolean> {

        private BillingSupportCallback callback;
        private boolean showProgressDialog = false;

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is skipped for the silent check started on connect.
            if (showProgressDialog)
                showProgress(activity.getString(R.string.getjar_checking_gservice));
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(BillingSupportCallback... params) {
            return checkBilling(params);
        }

        protected Boolean checkBilling(BillingSupportCallback... params) {
            if (params != null) {
                // Only the first parameter is used as the callback.
                this.callback = params[0];
            }
            try {
                int response = billingService.isBillingSupported(3,
                        activity.getPackageName(), "inapp");
                billingSupported = response == 0;
                return billingSupported;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void deliverResult(Boolean result) {
            if (showProgressDialog)
                hideProgress();
            if (callback != null)
                callback.onResult(result);
            super.onPostExecute(result);
        }

    }

    /**
     * Pages through owned purchases with the continuation token, keeps only entries whose
     * signature verifies, and asks product.checkPurchased about them; it returns true on the first
     * page with a match. Any Throwable from the service call ends the loop and returns the current
     * value.
     */
    private class PurchaseQueryTask extends AsyncTask<RestoreCallback, Void, Boolean> {

        private RestoreCallback callback;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(RestoreCallback... params) {
            return queryOwnedPurchases(params);
        }

        protected Boolean queryOwnedPurchases(RestoreCallback... params) {
            if (params != null)
                this.callback = params[0];
            Boolean purchased = false;
            String continuationToken = null;
            try {
                do {
                    Bundle ownedItems = billingService.getPurchases(3,
                            activity.getPackageName(), "inapp", continuationToken);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // continuationToken is only updated from a page with response 0.
                    if (response == 0) {

                        try {

                            ArrayList<String> ownedSkus = ownedItems
                                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems
                                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems
                                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            ArrayList<String> verifiedSkus = new ArrayList<String>();
                            ArrayList<String> verifiedDataList = new ArrayList<String>();
                            ArrayList<String> verifiedSignatureList = new ArrayList<String>();
                            if (ownedSkus != null && purchaseDataList != null && signatureList != null) {
                                // The loop stops at the shortest list, so index i pairs the same
                                // purchase across all three. Example: 3 SKUs, 2 data strings and 3
                                // signatures means only indexes 0 and 1 are checked.
                                for (int i = 0; i < ownedSkus.size() && i < purchaseDataList.size()
                                        && i < signatureList.size(); i++) {
                                    if (isSignatureValid(purchaseDataList.get(i), signatureList.get(i))) {
                                        verifiedSkus.add(ownedSkus.get(i));
                                        verifiedDataList.add(purchaseDataList.get(i));
                                        verifiedSignatureList.add(signatureList.get(i));
                                    }
                                }
                            }

                            if (!verifiedSkus.isEmpty()) {
                                purchased = product.checkPurchased(verifiedSkus, verifiedDataList, verifiedSignatureList);
                            } else {
                                if (Loger.isD())
                                    Loger.i("InappPurchaser", "QueryTask----doInBackground----items==null-->");
                            }
                            if (purchased)
                                return true;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                } while (continuationToken != null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return purchased;
        }

        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onResult(result);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * params[0] is the Object[] {skuList, callback} built by querySkus. On response 0, each
     * non-empty DETAILS_LIST JSON entry becomes a Product with productId and price. The callback
     * gets that list, or null on a non-zero response, an empty or missing list, or any error; one
     * bad JSON entry discards the products parsed so far.
     */
    private class SkuQueryTask extends AsyncTask<Object, Void, ArrayList> {

        private SkuCallback callback;

        @Override
        protected ArrayList doInBackground(Object... params) {
            return querySkuDetails(params);
        }

        protected ArrayList querySkuDetails(Object... params) {

            if (params != null && params.length > 0) {
                Object[] array = (Object[]) params[0];
                try {

                    ArrayList<String> skuList = (ArrayList<String>) array[0];
                    callback = (SkuCallback) array[1];
                    int response = 0;
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    // request querySkus
                    Bundle skuDetails = billingService.getSkuDetails(3,
                            MmsApp.getMmsApp().getPackageName(), "inapp", querySkus);

                    response = skuDetails.getInt("RESPONSE_CODE");
                    if (Loger.isD())
                        Loger.i("QuerySkuTask", "response = " + response);

                    if (response == 0) {

                        try {
                            ArrayList<String> responseList = skuDetails
                                    .getStringArrayList("DETAILS_LIST");
                            ArrayList<Product> products = new ArrayList<Product>();

                            if (Loger.isD())
                                Loger.i("QuerySkuTask", "details = " + responseList);

                            if (responseList != null && !responseList.isEmpty()) {
                                for (String thisResponse : responseList) {
                                    if (!TextUtils.isEmpty(thisResponse)) {
                                        JSONObject object = new JSONObject(thisResponse);
                                        String sku = object.getString("productId");
                                        Product product = new Product(sku);
                                        product.setPrice(object.getString("price"));
                                        products.add(product);
                                        if (Loger.isD())
                                            Loger.i("QuerySkuTask", "products = " + products.get(0).getProductId());
                                    }
                                }
                                return products;
                            }

                        } catch (Throwable ex) {
                            if (Loger.isD())
                                Loger.e("QuerySkuTask", "get sku", ex);
                        }
                    }

                } catch (Throwable e) {
                    if (Loger.isD())
                        Loger.e("QuerySkuTask", "get sku", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            deliverResult(result);
        }

        protected void deliverResult(ArrayList result) {
            if (callback != null) {
                callback.onSkuResult(result);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Verifies the buy flow's result Intent on a worker thread. It gives true only when the
     * response code is 0, the purchase data's signature verifies against the embedded key, and its
     * productId equals the current product's. JSON or verification errors give false.
     */
    private class PurchaseResultTask extends AsyncTask<Intent, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Intent... params) {
            return verifyPurchase(params);
        }

        @Override
        protected void onPreExecute() {

            showProgress(activity.getString(R.string.getjar_process_result));

            super.onPreExecute();
        }

        protected Boolean verifyPurchase(Intent... params) {

            if (params != null) {
                Intent data = params[0];
                // A missing RESPONSE_CODE defaults to 0, the success code, so only an explicit
                // non-zero code rejects the result here.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (responseCode == 0) {

                    JSONObject jo;
                    try {
                        jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        // Try locally
                        String base64EncodedPublicKey = BASE64_PUBLIC_KEY;
                        // Calculate and check
                        PublicKey key = SignatureVerifier.generatePublicKey(base64EncodedPublicKey);
                        Boolean verified = SignatureVerifier.verify(key, purchaseData, dataSignature);
                        if (Loger.isD())
                            Loger.e("InappPurchaser", "dataSignature = " + dataSignature);

                        if (!verified) {
                            if (Loger.isD())
                                Loger.e("InappPurchaser", "signature does not match data.");

                        } else {

                            if (sku != null && sku.equals(product.getProductId())) {
                                return true;
                            }
                        }
                    } catch (JSONException e) {

                        if (Loger.isD()) {
                            Loger.e("InappPurchaser", "JSONException e = " + e.getLocalizedMessage());

                        }

                    } catch (Throwable e) {
                        if (Loger.isD()) {
                            Loger.e("InappPurchaser", "Throwable e = " + e.getLocalizedMessage());

                        }

                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        /**
         * Hides the spinner shown in onPreExecute, then calls and clears the purchase callback so
         * each result is delivered once.
         */
        protected void deliverResult(Boolean result) {
            hideProgress();
            if (purchaseCallback != null) {
                purchaseCallback.onResult(result);
                purchaseCallback = null;
            }
            super.onPostExecute(result);
        }

    }

    public static interface RestoreCallback {
        public void onResult(boolean result);
    }

    public static interface PurchaseCallback {
        public void onResult(boolean result);
    }

    public static interface BillingSupportCallback {
        public void onResult(boolean result);
    }

    /**
     * result is a list of Product, or null on failure or timeout.
     */
    public static interface SkuCallback {
        public void onSkuResult(ArrayList result);
    }

}
