/*
 * A store-list button that takes a theme through purchase, download and apply. refreshButton picks
 * the look from three facts: whether ThemeManager holds the theme, whether it is the applied
 * theme, and whether its slot is -1 (free) or not (paid). A click on a theme that is not
 * downloaded checks the network; for keys under the pay prefix it first goes through
 * PurchaseManager, coin or subscription purchase, and then startDownload. startDownload registers
 * downloadListener for progress and downloadCallback for completion; completion switches the
 * button to apply and unregisters both. A click on a downloaded theme loads an ad, then applies
 * the theme and shows a success dialog.
 */
package com.nordelor.coolsms.ui.store.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.purchase.CoinPurchaseDialog;
import com.nordelor.coolsms.purchase.PurchaseManager;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.store.DownloadListener;
import com.nordelor.coolsms.ui.store.ThemeManager;
import com.nordelor.coolsms.ui.store.activity.RecommendThemeActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeItem;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadFinishNotifier;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadTarget;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;
import com.nordelor.coolsms.net.NetworkUtil;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.databean.ServicePrice;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;

import java.util.List;

/**
 * Only the three-argument constructor binds a theme and inflates the layout; the other
 * constructors just pass through to LinearLayout.
 */
public class ThemeDownloadView extends LinearLayout implements View.OnClickListener, PurchaseManager.PurchaseCallback {

    private CircleProgressBar progressBar;
    private CustomizedRobotoLightTextView downloadText;
    /**
     * Chooses the onClick branch: true sends a click to the ad-and-apply path, false sends it to
     * the purchase/download path.
     */
    private boolean downloaded = false;
    private PurchaseController purchaseHelper;
    private CoinPurchaseDialog purchaseDialog;
    private ThemeItem themeItem;
    private ThemeDetail theme;
    /**
     * The theme's getAuthor() value, used as the key for ThemeManager, DownloadManager2 targets,
     * purchase SKUs and applyTheme.
     */
    private String themePackage;
    private ThemeManager themeManager;
    private DownloadListener loadAdListener;
    /**
     * Coin price shown in the purchase dialog; 300 stays in use unless queryServicePrice succeeds
     * and overwrites it.
     */
    private int price = 300;
    /**
     * Set by a click on a downloaded theme and cleared at the start of onAdFinished, so one click
     * applies the theme at most once.
     */
    boolean applyPending;
    private int curPosition = 0;

    Dialog progressDialog;
    /**
     * Holds the shown success dialog so the delayed runnable can dismiss it.
     */
    Dialog successDialog;
    private Activity activity;

    /**
     * theme, themePackage and themeManager must be set before initView, because initView ends in
     * refreshButton, which reads all three.
     */
    public ThemeDownloadView(Activity activity, ThemeItem themeItem, PurchaseController helper) {
        super(activity);
        this.themeItem = themeItem;
        this.activity = activity;
        this.theme = themeItem.getDetail();
        this.themePackage = this.theme.getAuthor();
        themeManager = ThemeManager.getInstance();
        this.purchaseHelper = helper;
        initView();
    }

    public ThemeDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThemeDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeDownloadView(Context context) {
        super(context);
    }

    /**
     * Rebinds a reused row to another theme. The progress and finish listeners compare events
     * against theme.getAuthor(), so after this call events for the previous theme are ignored.
     */
    public void refreshData(ThemeItem themeItem) {
        this.themeItem = themeItem;
        this.theme = themeItem.getDetail();
        this.themePackage = this.theme.getAuthor();
        refreshButton();
    }

    /**
     * Inflates into this view; the progress bar and text are found by id, so the layout must
     * contain list_item_progressbar and download_text.
     */
    private void initView() {
        LayoutInflater.from(activity).inflate(R.layout.theme_list_download_button, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOnClickListener(this);
        progressBar = (CircleProgressBar)this.findViewById(R.id.list_item_progressbar);
        downloadText = (CustomizedRobotoLightTextView)this.findViewById(R.id.download_text);
        progressBar.setSectorBackgroundColor(activity.getResources().getColor(R.color.theme_detail_dialog_bg));
        progressBar.setSectorColor(activity.getResources().getColor(R.color.white));
        progressBar.setOutLineWith(4);
        progressBar.setInLineWith(6);
        refreshButton();
    }

    /**
     * Example: an installed theme whose key equals the current theme name shows "applied" and is
     * not clickable. An installed theme that is not applied shows the apply state. A missing theme
     * shows the free label when its slot is -1 and the pay label otherwise. The progress bar is
     * hidden in every state.
     */
    private void refreshButton() {
        if (themeManager.hasTheme(theme.getAuthor())) {
            if (com.nordelor.coolsms.ui.theme.ThemeManager.getInstance().getThemeName().equals(theme.getAuthor())) {
                progressBar.setVisibility(GONE);
                downloadText.setText(R.string.fontstore_applied);
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER_HORIZONTAL);
                setBackgroundResource(R.drawable.theme_list_button_applied_bg);
                setClickable(false);
            } else {
                setClickable(true);
                showApplyButton();
            }
        } else {
            // Reset here because a theme that is no longer held must go back through the download
            // path on the next click.
            downloaded = false;
            setClickable(true);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            if (theme.getSlot() == -1) {
                progressBar.setVisibility(GONE);
                progressBar.setSectorBackgroundColor(activity.getResources().getColor(R.color.theme_detail_dialog_bg));
                downloadText.setText(R.string.resource_store_theme_free);
                setBackgroundResource(R.drawable.theme_list_button_free_bg);
            } else {
                progressBar.setVisibility(GONE);
                downloadText.setText(R.string.resource_store_theme_pay);
                progressBar.setSectorBackgroundColor(activity.getResources().getColor(R.color.theme_detail_button_bg));
                setBackgroundResource(R.drawable.theme_list_button_price_bg);
            }

        }
    }

    /**
     * For example, a progress of 42 fills the bar to 42 and shows "42%".
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        downloadText.setText(progress + "%");
    }

    /**
     * Also marks the theme as downloaded, so the next click takes the ad-and-apply branch.
     */
    private void showApplyButton() {
        progressBar.setVisibility(GONE);
        downloadText.setText(R.string.resource_store_theme_activy);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundResource(R.drawable.theme_list_button_apply_bg);
        downloaded = true;
    }

    /**
     * Detaches both download observers; the finish callback calls this itself once its target
     * completes.
     */
    public void stopDownload() {
        DownloadManager2.getInstance().removeListener(downloadListener);
        DownloadFinishNotifier.unregister(activity, downloadCallback);
    }

    @Override
    public void onClick(View v) {
        if (downloaded) { // 已下载,直接弹广告
            if (theme.getSlot() == -1) {
                // Free and paid themes are logged under different event names, with the key as the
                // first argument.
                StatisticsUploader.logRecord(themePackage, "i000_gs", 1, 0, -1, null, "-1;-1");
            } else { // 收费主题
                StatisticsUploader.logRecord(themePackage, "i000_gs_pa", 1, 0, -1, null, "-1;-1");
            }
            // Set before showAd so that onAdFinished, which runs later from the ad callback, knows
            // an apply was requested.
            applyPending = true;
            showAd();
        } else { // 未下载
            // Checked first so that no purchase query or download starts without connectivity.
            if (!NetworkUtil.isNetworkConnected(activity)) {
                Toast.makeText(activity, R.string.resource_store_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(themePackage)) {
                return;
            }

            // Keys with this prefix are paid. When canPurchase returns false, a "querying record"
            // progress is shown and the result arrives through onPurchased on this object. When it
            // returns true, the download starts at once.
            if (themePackage.startsWith("com.nordelor.sms.theme.pay")) {
                boolean result = PurchaseManager.getInstance().canPurchase(activity, themePackage,
                        SubscriptionDatabaseManager.getInstance(activity), this);
                if (!result) {
                    PurchaseManager.getInstance().showProgress(activity.getString(R.string.theme_query_record), activity);
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }
        }
    }

    /**
     * onAdFinished runs only from the loader's onLoaded callback; 2686 is passed to AdLoader as
     * given.
     */
    void showAd() {
        new AdLoader(activity, 2686).load(new AdLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                onAdFinished();
            }
        }, null);
    }

    /**
     * Errors from the success dialog are swallowed so that applyTheme still runs after it.
     */
    void onAdFinished() {
        if (applyPending) {
            applyPending = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                showSuccessDialog();
            } catch (Throwable e) {

            }
            com.nordelor.coolsms.ui.theme.ThemeManager.getInstance().applyTheme(themePackage);
        }
    }

    /**
     * The host activity must be a ResourceStoreActivity; any other activity makes the cast throw,
     * which onAdFinished catches, and the dialog is skipped.
     */
    void showSuccessDialog() {
        ((ResourceStoreActivity) activity).dismissProgress();
        Dialog successDialog = new Dialog(activity, R.style.continue_to_ad_dialog);
        successDialog.setContentView(R.layout.set_active_theme_success);
        successDialog.setCancelable(false);
        TextView textView = (TextView) successDialog.findViewById(R.id.set_activie_theme_success_text);
        // Nothing is shown or scheduled once the activity is finishing, so the navigation below
        // also happens only for a live activity.
        if (!activity.isFinishing()) {
            successDialog.show();
            this.successDialog = successDialog;
            // After 1500 ms the dialog is dismissed and RecommendThemeActivity is opened with
            // CLEAR_TOP and a bottom-in/bottom-out transition.
            successDialog.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ThemeDownloadView.this.successDialog != null) {
                            ThemeDownloadView.this.successDialog.dismiss();
                            ThemeDownloadView.this.successDialog = null;
                        }
                    } catch (Throwable e) {

                    }
                    // Runs even if dismissing the dialog threw, because that step has its own try
                    // block.
                    Intent intent = new Intent(activity, RecommendThemeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
                }
            }, 1500);
        }
    }

    /**
     * The listener receives start, progress, dismiss and complete events. downloadCallback sets it
     * to null after completion, so it must be set again for a later download.
     */
    public void setLoadAdDialogListener(DownloadListener listener) {
        this.loadAdListener = listener;
    }

    public void setCurPosition(int position) {
        this.curPosition = position;
    }

    /**
     * Logs a free or paid download event with the price and download count, then does the UI and
     * registration work on the UI thread. It can be reached from purchase and price callbacks, not
     * only from a click.
     */
    private void startDownload() {
        if (theme.getSlot() == -1) {
            StatisticsUploader.logRecord(theme.getPrice() + "", "a000_gs", 1, theme.getDownloadCount(),
                    -1, null, "-1 ; " + theme.getDownloadCount());
        } else { // 收费主题
            StatisticsUploader.logRecord(theme.getPrice() + "", "a000_gs_pa", 1, theme.getDownloadCount(),
                    -1, null, "-1 ; " + theme.getDownloadCount());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadText.setText("0%");
                progressBar.setVisibility(VISIBLE);
                setGravity(Gravity.CENTER_VERTICAL);
                // The download is queued before its listener is added, and the theme is marked as
                // selected in ThemeManager.
                DownloadManager2.getInstance().startDownload(theme, 1);
                DownloadManager2.getInstance().addListener(downloadListener);
                ThemeManager.getInstance().setSelectedTheme(themePackage);

                // 注册一次性消息
                DownloadFinishNotifier.register(activity, downloadCallback);

                if (loadAdListener != null) {
                    loadAdListener.onDownloadStart();
                }
            }
        });
    }

    /**
     * Filters DownloadManager2 events by the theme key; the key is null when no theme is bound.
     */
    private DownloadTarget downloadListener = new DownloadTarget() {
        @Override
        public String getTargetKey() {
            String pkgName = null;
            if (theme != null) {
                pkgName = theme.getAuthor();
            }
            return pkgName;
        }

        @Override
        public void onProgress(String target, int progress) {
            String s = null;
            if (theme != null) {
                s = theme.getAuthor();
            }
            // Progress for any other target is dropped, so one manager can report many downloads
            // without crossing rows.
            if (s != null && s.equals(target)) {
                updateProgress(progress);
                if (loadAdListener != null) {
                    loadAdListener.onDownloadProgress(progress, target);
                }
            }
        }

        @Override
        public void onComplete(String target) {
            if (loadAdListener != null) {
                loadAdListener.onDownloadDialogDismiss();
            }
            refreshButton();
        }
    };

    /**
     * Finish events may come from outside the UI thread, so handling is moved onto it. A matching
     * target sets the apply state, unregisters both observers, notifies the listener once and then
     * drops it.
     */
    private DownloadFinishNotifier.FinishListener downloadCallback = new DownloadFinishNotifier.FinishListener() {
        @Override
        public void onFinish(final String target) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String s = null;
                    if (theme != null) {
                        s = theme.getAuthor();
                    }
                    if (s != null && s.equals(target)) {
                        showApplyButton();
                        downloaded = true;
                        stopDownload();
                        if (loadAdListener != null) {
                            loadAdListener.onDownloadComplete(target);
                        }
                        loadAdListener = null;
                    }

                }
            });
        }
    };

    @Override
    public void onPurchased(boolean success) {
        if (success) {
            PurchaseManager.getInstance().dismissProgress();
            startDownload();
        } else {
            queryServicePrice();
        }
    }

    /**
     * Starts the download only when the purchase SKU equals this theme's key, so purchases for
     * other items are ignored.
     */
    public void onPurchaseFinished(Purchase purchase) {
        if (purchase != null && themePackage != null && themePackage.equals(purchase.getSku())) {
            startDownload();
        }
    }

    /**
     * Skipped once the activity is finishing. The query uses type 740 and subtype 1 as given. On
     * success, the first returned price is cast to int into price, then the progress is closed and
     * the dialog opens on the UI thread.
     */
    private void queryServicePrice() {
        if (!activity.isFinishing()) {
            int[] typeIds = new int[1];
            typeIds[0] = 740;
            int[] subtypeIds = new int[1];
            subtypeIds[0] = 1;
            TokenCoinApi.getInstance(MmsApp.getMmsApp()).queryServicePrice(subtypeIds, typeIds,
                    new ServicePriceHttpHandler.IServicePriceQueryListener() {

                        @Override
                        public void onServicePriceQuerySuccess(List servicePriceList) {
                            ServicePrice servicePrice = (ServicePrice) servicePriceList.get(0);
                            price = (int) servicePrice.mPrice;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PurchaseManager.getInstance().dismissProgress();
                                    showPurchaseDialog();
                                }
                            });

                        }

                        @Override
                        public void onServicePriceQueryFail(int errorType) {
                        }
                    });
        }
    }

    /**
     * Builds the coin purchase dialog with the current price and a coin listener for this key. The
     * first button offers the SVIP route, whose result starts the download or shows a failure
     * toast. The second button starts a subscription for this key through purchaseHelper.
     */
    private void showPurchaseDialog() {
        purchaseDialog = new CoinPurchaseDialog(activity, themePackage, price, createIntegralListener(themePackage));
        purchaseDialog.setPurchaseType(0);
        OnClickListener listener1 = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatisticsUploader.logEvent("svip_subs_vip_purchase_click_1", "");
                purchaseDialog.startSvip(activity, new CoinPurchaseDialog.ResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            startDownload();
                        } else {
                            String message = activity.getString(R.string.purchase_combo_level1_buy_failed);
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        OnClickListener listener2 = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatisticsUploader.logEvent("svip_subs_theme_purchase_click_1", "");
                // The subscription flow is launched only after the billing helper reports setup
                // complete; before that, the failure toast is shown instead.
                if (purchaseHelper.isSetupComplete()) {
                    purchaseHelper.launchSubscriptionFlow(activity, themePackage);
                } else {
                    Toast.makeText(activity, R.string.purchase_combo_level1_buy_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        purchaseDialog.showPurchaseDialog("", listener1, listener2);
    }

    /**
     * On a coin purchase with non-null info, the purchase is recorded under source "coinsdk" with
     * the key and then the download starts. Both steps share one try, so if recording throws, the
     * download is not started.
     */
    private IntegralwallManager.IIntegralPurchaseListener createIntegralListener(final String packageName) {
        return new IntegralwallManager.IIntegralPurchaseListener() {
            @Override
            public void onIntegralPurchaseSuccess(CommodityInfo info) {
                if (info != null) {
                    StatisticsUploader.logEvent("theme_coins_success", "");
                    try {
                        SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp())
                                .insertPurchase(new Purchase("coinsdk", packageName));
                        startDownload();
                    } catch (Throwable e) {

                    }
                }
            }

            @Override
            public void onIntegralPurchaseFailed(CommodityInfo info, int errCode) {
                // A failed coin purchase is logged and reported with a toast; the button state is
                // left unchanged.
                StatisticsUploader.logEvent("theme_coins_fail", "");
                String message = activity.getString(R.string.purchase_combo_level1_buy_failed);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
