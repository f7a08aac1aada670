/*
 * Shows the yearly SVIP subscription offer with its price and a buy button, and runs the purchase
 * through a PurchaseController that it creates in onCreate and disposes in onDestroy. When setup
 * succeeds, the activity queries the inventory for the yearly SKU. That result updates the price
 * text, replaces the stored purchases in SubscriptionDatabaseManager and refreshes the button. A
 * successful purchase replaces the stored records, sends the hide-ad broadcast and records
 * tracking and statistics. When started with request_result set to true, the activity finishes
 * with RESULT_OK and a boolean svip_result extra instead of staying open.
 */
package com.nordelor.coolsms.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.tracking.core.PurchaseTracker;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.purchase.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the controller's listener, so setup, inventory and purchase outcomes come back
 * through the three callbacks below.
 */
public class SubsPurchaseMainActivity extends BasicSkinActivity implements PurchaseController.PurchaseListener {

    /**
     * Set to null in onDestroy; onActivityResult checks for null before using it.
     */
    private PurchaseController billingManager;
    private TextView buyButton;
    private TextView priceView;
    /**
     * The same singleton store that SvipUtils.querySvip reads, so anything written here changes
     * the button state.
     */
    private SubscriptionDatabaseManager svipStore;
    /**
     * Taken from the "from" extra (0 when absent) and passed to every reportPurchaseRecord call.
     */
    private int fromSource;
    
    public static final String EXTRA_REQUEST_RESULT = "request_result";
    public static final String EXTRA_SVIP_RESULT = "svip_result";
    /**
     * When true, both a successful purchase and a failed one close the activity and return
     * svip_result to the caller instead of only updating the button.
     */
    private boolean requestResult = false;
    /**
     * Results carrying this code that the controller does not consume are handed on to this
     * activity's caller, and the activity then finishes.
     */
    private final int requestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subs_purchase_activity);

        // Views are bound first, so the buy button and the default price are in place before any
        // billing callback can reach updateButtonState or setPriceText.
        initViews();
        readIntentExtras(getIntent());
        svipStore = SubscriptionDatabaseManager.getInstance(getApplicationContext());
        billingManager = new PurchaseController(getApplicationContext(), this);
        // The setup outcome arrives in onSetupFinished, which starts the inventory query.
        billingManager.setUp();
    }

    private void initViews() {
        buyButton = (TextView) findViewById(R.id.subs_purchase_buy_btn);
        priceView = (TextView) findViewById(R.id.vip_purchase_price);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUploader.logEvent("svip_subs_buy", "");
                // Until setup completes, a tap only shows the failure toast and no purchase flow
                // starts.
                if (billingManager.isSetupComplete()) {
                    billingManager.launchSubscriptionFlow(SubsPurchaseMainActivity.this, "com.nordelor.sms.svip.yearly");
                } else {
                    Toast.makeText(SubsPurchaseMainActivity.this, R.string.purchase_combo_level1_buy_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        updateButtonState();
        setPriceText(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An existing instance can be reused through the SINGLE_TOP launch in SvipUtils, so the
        // extras are read again and requestResult and fromSource follow the newest caller.
        readIntentExtras(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that the controller does not consume go further. After onDestroy has
        // cleared billingManager, no result is handled at all, not even by super.
        if (billingManager != null && !billingManager.handleActivityResult(requestCode, resultCode, data)) {
            if(requestCode == this.requestCode){
                this.setResult(resultCode, data);
                this.finish();
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void updateButtonState() {
        // querySvip answers from the stored yearly subscription. Once that subscription is owned,
        // the button shows the success text and can no longer be pressed.
        if (!SvipUtils.querySvip(MmsApp.getMmsApp(), "com.nordelor.sms.svip.yearly")) {
            buyButton.setText(R.string.svip_subs_main_buy_btn_text);
            buyButton.setEnabled(true);
            buyButton.setClickable(true);
        } else {
            buyButton.setText(R.string.purchase_success);
            buyButton.setEnabled(false);
            buyButton.setClickable(false);
        }
    }

    /**
     * Fills the price into the localized template and styles only the price substring. With null
     * or "" the text falls back to "$9.99" until a store price arrives.
     */
    private void setPriceText(String price) {
        if (TextUtils.isEmpty(price)) {
            price = "$9.99";
        } 
        String priceText = getResources().getString(R.string.svip_subs_main_item_price, price);
        // indexOf returns the first occurrence, so the styled range is [priceIndex, priceIndex +
        // price.length()). For "$9.99" that range is five characters long.
        int priceIndex = priceText.indexOf(price);
        ColorStateList cl = ColorStateList.valueOf(Color.parseColor("#ffff7200"));
        SpannableStringBuilder textSPB = new SpannableStringBuilder(priceText);
        TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(null, 0, 0, cl, null);
        textSPB.setSpan(appearanceSpan, priceIndex, priceIndex + price.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The second argument marks 24 as a density-independent size.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(24, true);
        textSPB.setSpan(sizeSpan, priceIndex, priceIndex + price.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        priceView.setText(textSPB);
    }
    
    private void readIntentExtras(Intent intent) {
        if(intent != null) {
            // Extras that are absent reset the fields to false and 0 rather than keeping the
            // earlier values.
            this.requestResult = intent.getBooleanExtra(EXTRA_REQUEST_RESULT, false);
            this.fromSource = intent.getIntExtra("from", 0);
        }
    }

    @Override
    public void onSetupFinished(boolean success) {
        if(success && billingManager.isSetupComplete()) {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add("com.nordelor.sms.svip.yearly");
            // The additional SKU list names the yearly subscription, so its details and its
            // purchase state can come back in onQueryInventoryFinished.
            billingManager.queryInventory(true, null, additionalSkuList);
        }
    }

    @Override
    public void onQueryInventoryFinished(boolean success, Inventory inventory) {
        if(success && inventory != null) {
            SkuDetails skuDetails = inventory.getSkuDetails("com.nordelor.sms.svip.yearly");
            // With no details for the SKU, the price already shown stays in place.
            if(skuDetails != null){
                setPriceText(skuDetails.getPrice());
            }
            List<Purchase> purchases = inventory.getAllPurchases();
            // An empty purchase list leaves the store and the button untouched.
            if(purchases.size() > 0) {
                SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).replaceAll(inventory.getAllPurchases());
                if (this.requestResult) {
                    // The activity closes early only if the store, just replaced, holds a yearly
                    // subscription; otherwise it stays open so the user can buy.
                    if(svipStore.hasYearlySubscription()){
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_SVIP_RESULT, true);
                        this.setResult(Activity.RESULT_OK, intent);
                        this.finish();
                    }else{
                        updateButtonState();
                    }
                } else {
                    updateButtonState();
                }
            }
        }
    }

    @Override
    public void onPurchaseFinished(boolean success, Purchase purchase) {
        if (success) {
            if (purchase != null) {
                // Deleting before inserting leaves this purchase as the only stored record.
                svipStore.deleteAll();
                svipStore.insertPurchase(purchase);
            }
            SvipUtils.sendHideAdBroadcast(this);
            PurchaseTracker.trackSuccess(this);
            if (this.requestResult) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SVIP_RESULT, true);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
            } else {
                updateButtonState();
            }
            StatisticsUploader.logEvent("svip_subs_success", "");
            StatisticsUploader.reportPurchaseRecord("com.nordelor.sms.svip.yearly",
                    "j005", 1, this.fromSource, purchase.getOrderId());
        } else {
            StatisticsUploader.reportPurchaseRecord("com.nordelor.sms.svip.yearly",
                    "j005", 0, this.fromSource, null);
            StatisticsUploader.logEvent("svip_subs_fail", "");
            // A failure still returns RESULT_OK, so callers must read svip_result rather than the
            // result code.
            if(this.requestResult) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SVIP_RESULT, false);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after dispose makes the null check in onActivityResult skip any late
        // results.
        if (null != billingManager) {
            billingManager.dispose();
            billingManager = null;
        }
    }
}
