/*
 * Store list row for one sticker pack: it shows the icon and name, opens the detail screen, and
 * downloads the pack once any purchase it needs is settled. bindData copies the ThemeItem's detail
 * into the views and asks StickerManager whether the pack is already present, then
 * updateButtonState picks the free, paid or completed look. A download click checks the network
 * and runs a purchase check for ids with the paid prefix, otherwise it calls startDownload.
 * startDownload registers zipDownloadListener for progress and downloadListener for completion,
 * and the purchase callbacks further down call startDownload on success.
 */
package com.nordelor.coolsms.ui.store.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.purchase.CoinPurchaseDialog;
import com.nordelor.coolsms.purchase.PurchaseManager;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.ui.customcontrols.CustomizedTextView;
import com.nordelor.coolsms.ui.store.DownloadListener;
import com.nordelor.coolsms.ui.store.activity.StickerDetailActivity;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeItem;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadFinishNotifier;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadTarget;
import com.nordelor.coolsms.ui.imageload.KPNetworkShapeImageView;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.databean.ServicePrice;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;

import java.util.List;

public class StickerItem extends RelativeLayout implements View.OnClickListener, PurchaseManager.PurchaseCallback {

	private Activity activity;
	private KPNetworkShapeImageView stickerIcon;
	private CustomizedTextView nameView;
	private ProgressBar progressBar;
	private CustomizedTextView downloadButton;
	private ImageView downloadTick;

	/**
	 * Item given by the owner; bindData reads its detail into stickerInfo each time it runs.
	 */
	private ThemeItem infoSource;
	private ThemeDetail stickerInfo;
	/**
	 * Copied from the detail's author field and used as the download key, the purchase SKU and the
	 * StickerManager key.
	 */
	private String stickerId;
    /**
     * Set from StickerManager in bindData and set to true by a matching finish; updateButtonState
     * and onClick both read it.
     */
    private boolean downloaded = false;
    /**
     * Optional observer told of download start, progress, dismiss and completion; it is set to
     * null after a matching finish, so completion is reported once.
     */
    private DownloadListener loadAdDialogListener;
    private PurchaseController vipHelper;

	public StickerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor inflates and binds; the two AttributeSet constructors leave activity,
	 * the views and stickerInfo null.
	 */
	public StickerItem(Activity activity, ThemeItem info, PurchaseController vipHelper){
			super(activity);
			this.activity = activity;
	        this.infoSource = info;
			this.vipHelper = vipHelper;
	        initViews();
	        bindData();
	    }

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.sticker_item,this,true);

		stickerIcon = (KPNetworkShapeImageView) findViewById(R.id.sticker_icon);
		nameView = (CustomizedTextView) findViewById(R.id.sticker_name);
		progressBar = (ProgressBar) findViewById(R.id.sticker_progressBar);
		downloadButton = (CustomizedTextView) findViewById(R.id.sticker_download);
		downloadTick = (ImageView) findViewById(R.id.download_tick);
	}

	/**
	 * Also run by refreshData, so it reads everything again from infoSource. It clears the locked
	 * flag and records the id-to-name pair in StickerManager before checking whether the sticker
	 * is already present.
	 */
	private void bindData() {
		stickerInfo = infoSource.getDetail();

		// The detail's title is used as the icon URL, its package name as the label and its author
		// as the id.
		stickerIcon.setThemeImageUrl(stickerInfo.getTitle());
		stickerIcon.setOnClickListener(this);
		nameView.setText(stickerInfo.getPackageName());
		stickerId = stickerInfo.getAuthor();

		downloadButton.setOnClickListener(this);

		stickerInfo.setLocked(false);
		StickerManager.getInstance().putName(stickerInfo.getAuthor(), stickerInfo.getPackageName());
		downloaded = StickerManager.getInstance().hasSticker(stickerId);
		updateButtonState();
	}

	private void updateButtonState() {
		if (downloaded) {
			showDownloadComplete();
		} else {
			downloadButton.setClickable(true);
			downloadTick.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			downloaded = false;
			// A sort order of 0 counts as free; any other value counts as paid, which changes the
			// text, colours, button background and progress drawable.
			if (stickerInfo.getSortOrder() == 0) {
				// free
				downloadButton.setText(R.string.resource_store_theme_free);
				downloadButton.setTextColor(activity.getResources().getColor(R.color.sticker_item_button_color));
				downloadButton.setBackgroundResource(R.drawable.store_download_button_selector);
				progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.sticker_progress_selector));
			} else {
				// paid
				downloadButton.setText(R.string.resource_store_theme_pay);
				downloadButton.setTextColor(activity.getResources().getColor(R.color.theme_detail_button_bg));
				downloadButton.setBackgroundResource(R.drawable.store_getnow_button_selector);
				progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.sticker_progress_getnow_selector));
			}
		}
	}

	@Override
    public void onClick(View view) {
    	switch (view.getId()) {
			case R.id.sticker_download:
				// An installed pack ignores clicks; showDownloadComplete also makes the button
				// unclickable.
				if (!downloaded) {
					if (!NetworkUtil.isNetworkConnected(activity)) {
						Toast.makeText(activity, R.string.resource_store_network_error, Toast.LENGTH_SHORT).show();
						return;
					}
					// An empty id does nothing at all.
					if (!TextUtils.isEmpty(stickerId)) {
						// Only ids with this prefix go through the purchase check, and other ids
						// download at once. If canPurchase returns false, a progress dialog opens
						// and this item, given as the callback, carries on in onPurchased.
						if(stickerId.startsWith("com.nordelor.sms.sticker.pay")){
							if (!PurchaseManager.getInstance().canPurchase(activity, stickerId, SubscriptionDatabaseManager.getInstance(MmsApp.getApplication()),this)) {
								PurchaseManager.getInstance().showProgress(activity.getString(R.string.theme_query_record), activity);
								return;
							}
						}
						startDownload();

					}
				}
				break;
			case R.id.sticker_icon:
				// An icon click logs a free or paid click event, then opens the detail screen with
				// the detail under the extra key "contentInfoBO".
				if (stickerInfo.getSortOrder() == 0) {
					StatisticsUploader.logStickerEvent(stickerInfo.getPrice() + "", "c000_gs", 0, stickerInfo.getDownloadCount(), -1, null, "-1 ; "
							+ stickerInfo.getDownloadCount());
				} else {
					StatisticsUploader.logStickerEvent(stickerInfo.getPrice() + "", "c000_gs_pa", 0, stickerInfo.getDownloadCount(), -1, null, "-1 ; "
							+ stickerInfo.getDownloadCount());
				}
				Intent intent = new Intent(activity, StickerDetailActivity.class);
				intent.putExtra("contentInfoBO", stickerInfo);
				activity.startActivity(intent);
				break;
			default:
				break;
		}
    }

    /**
     * Logs a free or paid download event, passing 1 where the click events pass 0. The work after
     * that is posted to the UI thread, so purchase callbacks can call this from any thread.
     */
    private void startDownload() {
    	if (stickerInfo.getSortOrder() == 0) {
			StatisticsUploader.logStickerEvent(stickerInfo.getPrice() + "", "a000_gs", 1, stickerInfo.getDownloadCount(), -1, null, "-1 ; "
					+ stickerInfo.getDownloadCount());
    	} else {
    		StatisticsUploader.logStickerEvent(stickerInfo.getPrice() + "", "a000_gs_pa", 1, stickerInfo.getDownloadCount(), -1, null, "-1 ; "
					+ stickerInfo.getDownloadCount());
    	}
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	DownloadManager2.getInstance().startDownload(stickerInfo, 1);
		    	DownloadManager2.getInstance().addListener(zipDownloadListener);
		        StickerManager.getInstance().setSelectedName(stickerId);
		        DownloadFinishNotifier.register(activity, downloadListener);

		        if (loadAdDialogListener != null) {
		        	loadAdDialogListener.onDownloadStart();
		        }
            }
        });
    }

    /**
     * Rebinds to a new item. The listeners stay registered, and because getTargetKey and the id
     * checks read stickerInfo each time, they follow the new id.
     */
    public void refreshData(ThemeItem info) {
    	infoSource = info;
    	bindData();
    }

    /**
     * Leaves the downloaded flag as it is; bindData and onFinish set it.
     */
    private void showDownloadComplete() {
		progressBar.setVisibility(GONE);
		downloadButton.setText(null);
		downloadButton.setBackgroundResource(R.drawable.store_download_complete_button);
		downloadButton.setClickable(false);
		downloadTick.setVisibility(VISIBLE);
    }

    /**
     * Detaches both listeners; onFinish calls it after a matching finish, and it is public so the
     * owner can call it too.
     */
    public void stopDownload() {
    	DownloadManager2.getInstance().removeListener(zipDownloadListener);
        DownloadFinishNotifier.unregister(activity, downloadListener);
    }

	/**
	 * Shows progress as both the bar and the label; for example 42 moves the bar to 42 and sets
	 * the text to "42%", drawn in black over the bar.
	 */
	private void updateProgress(int progress) {
		downloadButton.setTextColor(activity.getResources().getColor(R.color.colorFullBlack));
		progressBar.setVisibility(VISIBLE);
		progressBar.setProgress(progress);
		downloadButton.setText(progress + "%");
	}

	/**
	 * Finish events carry an id, which is compared with this item's author id before anything
	 * changes. On a match it shows the completed state, sets the flag, unregisters, notifies and
	 * clears the observer, then records the file name as the id plus ".coolsmssticker", so "abc"
	 * becomes "abc.coolsmssticker".
	 */
	private DownloadFinishNotifier.FinishListener downloadListener = new DownloadFinishNotifier.FinishListener() {
        @Override
        public void onFinish(final String s) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String downName = null;
                    if(stickerInfo != null){
                        downName = stickerInfo.getAuthor();
                    }
                    if (downName != null && downName.equals(s)) {
                        showDownloadComplete();
						downloaded = true;
                        stopDownload();
                        if(loadAdDialogListener != null){
							loadAdDialogListener.onDownloadComplete(s);
                        }
                        loadAdDialogListener = null;
                        StickerManager.getInstance().addSticker(s + ".coolsmssticker");
                    }
                }
            });
        }
    };

	private DownloadTarget zipDownloadListener = new DownloadTarget() {

		@Override
		public String getTargetKey() {
			// Null until stickerInfo is bound.
			String name = null;
			if(stickerInfo != null){
                name = stickerInfo.getAuthor();
            }
			return name;
		}

		@Override
		public void onProgress(String s, int progress) {
            String name = null;
            if(stickerInfo != null){
                name = stickerInfo.getAuthor();
            }
            // Progress for any other id is ignored.
            if (name != null && name.equals(s)) {
                updateProgress(progress);
                if(loadAdDialogListener != null)
                    loadAdDialogListener.onDownloadProgress(progress, s);
            }
		}

		@Override
		public void onComplete(String s) {
			if (loadAdDialogListener != null){
				loadAdDialogListener.onDownloadDialogDismiss();
			}
            updateButtonState();
		}
	};

	/**
	 * Replaced by the queried price before startPurchase runs, because startPurchase is called
	 * only from that query's success handler.
	 */
	private int price = 300;

	@Override
	public void onPurchased(boolean result) {
		if (result) {
			PurchaseManager.getInstance().dismissProgress();
			startDownload();
		} else {
			queryServicePrice3();
		}
	}

	private void queryServicePrice3() {
		// Skipped once the activity is finishing, because the steps that follow show dialogs on
		// it.
		if(activity.isFinishing()){
			return;
		}
        int[] serviceIds = new int[1];
        serviceIds[0] = 740;
        int[] periods = new int[1];
        periods[0] = 1;
        TokenCoinApi.getInstance(MmsApp.getMmsApp()).queryServicePrice(periods, serviceIds, new ServicePriceHttpHandler.IServicePriceQueryListener(){

            @Override
            public void onServicePriceQuerySuccess(List servicePrices) {
                // Takes the price of the first returned entry and cuts it to an int.
                price = (int) ((ServicePrice) servicePrices.get(0)).mPrice;
	            activity.runOnUiThread(new Runnable(){
		            @Override
		            public void run(){
			            PurchaseManager.getInstance().dismissProgress();
			            startPurchase();
		            }
	            });
            }

            @Override
            public void onServicePriceQueryFail(int i) {
            }
        });
	}

	private CoinPurchaseDialog purchaseDialog;

	/**
	 * The dialog gets the queried price and a coin-purchase listener. Its first button tries
	 * startSvip and downloads on success, and its second starts the subscription flow once the
	 * billing helper reports setup complete.
	 */
	private void startPurchase() {
		purchaseDialog = new CoinPurchaseDialog(activity, stickerId, price, createIntegralListener(stickerId));
		purchaseDialog.setPurchaseType(2);
		purchaseDialog.showPurchaseDialog("", new OnClickListener() {

			@Override
			public void onClick(View v) {
                StatisticsUploader.logEventWithTag("svip_subs_vip_purchase_click_1", "");
				purchaseDialog.startSvip(activity, new CoinPurchaseDialog.ResultListener() {

					@Override
					public void onResult(boolean successful) {
						if (successful) {
							startDownload();
						} else {
							String toastStr = activity.getString(R.string.purchase_combo_level1_buy_failed);
							Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
                StatisticsUploader.logEventWithTag("svip_subs_sticker_purchase_click_1", "");
				if (!vipHelper.isSetupComplete()) {
                    Toast.makeText(activity, R.string.purchase_combo_level1_buy_failed, Toast.LENGTH_SHORT).show();
				} else {
					vipHelper.launchSubscriptionFlow(activity, stickerId);
				}
			}
		});
	}

	/**
	 * A coin purchase with a non-null commodity is logged, stored in the subscription database as
	 * a Purchase of "coinsdk" and the product id, and then downloaded. Any Throwable from storing
	 * or downloading is caught and ignored.
	 */
	private IntegralwallManager.IIntegralPurchaseListener createIntegralListener(final String productId) {
		IntegralwallManager.IIntegralPurchaseListener integralPurchaseListener = new IntegralwallManager.IIntegralPurchaseListener() {

			@Override
			public void onIntegralPurchaseSuccess(CommodityInfo commodityInfo) {
				if (commodityInfo != null) {
                    StatisticsUploader.logEventWithTag("sticker_coins_success", "");

					try {
						SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp()).insertPurchase(new Purchase("coinsdk", productId));
						startDownload();
					} catch (Throwable e) {
					}
				}
			}

			@Override
			public void onIntegralPurchaseFailed(CommodityInfo commodityInfo, int arg1) {
                StatisticsUploader.logEventWithTag("sticker_coins_fail", "");
				String toastStr = activity.getString(R.string.purchase_combo_level1_buy_failed);
				Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT).show();
			}
		};
		return integralPurchaseListener;
	}

	/**
	 * Null purchases are ignored, and only a SKU equal to this item's id starts the download, so
	 * rows for other stickers skip it.
	 */
	public void onPurchaseFinished(Purchase purchase) {
		if (purchase == null) {
			return;
		}
		if (stickerId != null && stickerId.equals(purchase.getSku())) {
			startDownload();
		}
	}

    public void setLoadAdDialogListener(DownloadListener listener) {
        this.loadAdDialogListener = listener;
    }
}
