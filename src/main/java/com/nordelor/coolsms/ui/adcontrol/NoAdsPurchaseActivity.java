/*
 * Sells the no-ads product. A tap on buy first runs IAPHackUtil.checkAsync behind a progress
 * dialog. If the check allows it, billing support is queried and the purchase is started. On
 * success, the flag that AdLoader reads to turn ads off is stored in common preferences, a marker
 * directory is made on external storage and the button is hidden. onActivityResult forwards to the
 * purchaser, and onDestroy releases it.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.adcontrol.inapppurchase.IAPHackUtil;
import com.nordelor.coolsms.ui.adcontrol.inapppurchase.InappPurchaser;
import com.nordelor.coolsms.ui.adcontrol.inapppurchase.Product;

import java.io.File;

public class NoAdsPurchaseActivity extends Activity {

    public static final int MSG_VALID_RESULT = 2001;
    public static final String SAVE_PURCHASE_RESULT_FILE = ".zerosmsinfo";
    /**
     * The same key AdLoader reads when constructed; true means ads are off for loaders built
     * afterwards.
     */
    public static final String KEY_NO_ADS_QUERY_RESULT = "key_google_query_result";
    private InappPurchaser purchaser;
    private ProgressDialog progressDialog;
    private Button noAdsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_ads_activity);
        purchaser = new InappPurchaser(this);
        bindViews();
    }

    private void bindViews() {
        noAdsButton = (Button) findViewById(R.id.no_ads_buy);
        noAdsButton.setOnClickListener(buyClickListener);
    }

    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Billing is queried only after the check handler runs the Runnable.
            checkHackThen(new Runnable() {
                @Override
                public void run() {
                    if (purchaser != null) {
                        StatisticsUploader.logSimpleEvent("click_noadsbuy");
                        purchaser.requestBillingSupport(new InappPurchaser.BillingSupportCallback() {
                            @Override
                            public void onResult(final boolean support) {
                                if (support) {
                                    startPurchase();
                                } else {
                                    String str = getString(R.string.purchase_combo_level1_buy_not_support);
                                    Toast.makeText(NoAdsPurchaseActivity.this, str, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                    }
                }
            });
        }
    };

    private void startPurchase() {
        if (purchaser == null) {
            purchaser = new InappPurchaser(this);
        }
        // The product id comes from InappPurchaser.noAdsProductId; a new purchaser is made if the
        // field was cleared.
        Product product = new Product(InappPurchaser.noAdsProductId);
        purchaser.setProduct(product);
        purchaser.purchase(new InappPurchaser.PurchaseCallback() {
            @Override
            public void onResult(boolean success) {
                // On success, the flag is written with commit, which writes synchronously, before
                // the toast is shown.
                if (success) {
                    //这时候保存一下购买的结果
                    SharedPrefsHelper.getCommonPreferences(MmsApp.getMmsApp())
                            .edit().putBoolean(KEY_NO_ADS_QUERY_RESULT, true).commit();
                    // The path is created as a directory with mkdirs, not as a file; the exists
                    // check skips it when already there.
                    String path = Environment.getExternalStorageDirectory() + "/COOLSMS/" + SAVE_PURCHASE_RESULT_FILE;
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String string = getString(R.string.purchase_combo_level1_buy_success);
                    Toast.makeText(NoAdsPurchaseActivity.this, string, Toast.LENGTH_SHORT).show();
                    noAdsButton.setVisibility(View.GONE);
                } else {
                    String str = getString(R.string.purchase_combo_level1_buy_failed);
                    Toast.makeText(NoAdsPurchaseActivity.this, str, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
    }

    private void checkHackThen(final Runnable onVerified) {
        // The anonymous Handler is built on the UI thread, so the check result and the Runnable
        // run there. The dialog is shown after the check is started and is dismissed by
        // resultHandler.
        IAPHackUtil.checkAsync(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is dismissed for every message, whatever its content.
                resultHandler.sendEmptyMessage(MSG_VALID_RESULT);
                // Only arg1 equal to 101 carries a verdict. A Boolean false in obj lets the
                // purchase go on, and true shows the hack_result text instead.
                if (msg.arg1 == 101) {
                    if (!((Boolean) msg.obj)) {
                        if (onVerified != null) {
                            onVerified.run();
                        }
                    } else {
                        String str = getString(R.string.hack_result);
                        Toast.makeText(NoAdsPurchaseActivity.this, str, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.hack_cheking));
        // show and dismiss are wrapped so a window error while the activity is finishing is
        // ignored.
        try {
            progressDialog.show();
        } catch (Throwable e) {

        }
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_VALID_RESULT) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {

                    }
                }
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results come back here and must reach the purchaser for its purchase callback
        // to run.
        if (purchaser != null) {
            purchaser.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (purchaser != null) {
            purchaser.destroy();
        }
        super.onDestroy();
    }
}
