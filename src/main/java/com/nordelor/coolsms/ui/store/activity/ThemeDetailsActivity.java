/*
 * Shows one store theme's details (a swipeable preview gallery with dot indicators, metadata and a
 * share action) and moves a single button through the buy, download and apply states. The theme
 * arrives as a serialized ThemeDetail extra, and its getAuthor() value is used as the theme id for
 * purchase checks, download matching and applying. For ids with the pay prefix, the code checks
 * stored records and the billing inventory, then offers a coin/subscription dialog; each
 * successful path ends in startDownload. Download listeners update the button and a loading
 * dialog, which can also host an ad once the handler reports it ready. Applying waits for an ad
 * load, then shows a success dialog and opens RecommendThemeActivity.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.purchase.CoinPurchaseDialog;
import com.nordelor.coolsms.purchase.PurchaseManager;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Inventory;
import com.nordelor.coolsms.purchase.util.PurchaseController;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.adcontrol.DownLoadAdLayout;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoRegularButton;
import com.nordelor.coolsms.ui.store.ThemeManager;
import com.nordelor.coolsms.ui.store.adaptar.ThemeDetailsAdapter;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.view.CircleProgressBar;
import com.nordelor.coolsms.ui.store.view.TwoWayAdapterView;
import com.nordelor.coolsms.ui.store.view.TwoWayGallery;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadFinishNotifier;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadTarget;
import com.nordelor.coolsms.ui.uiutil.DownloadSwitch;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.databean.ServicePrice;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the download and share buttons itself, and receives results from both the
 * stored-record check (PurchaseCallback) and in-app billing (PurchaseListener).
 */
public class ThemeDetailsActivity extends BasicSkinActivity implements View.OnClickListener, PurchaseManager.PurchaseCallback, PurchaseController.PurchaseListener {
	private ThemeDetail contentInfo;
	private Context context;

	/**
	 * Preview image URLs split from getCategory(); the gallery adapter and the indicator loops
	 * both index into this list, so the dot count always equals its size.
	 */
	private ArrayList previewList = new ArrayList();

	private TwoWayGallery themeGallery;
	private ThemeDetailsAdapter previewAdapter;
	private LinearLayout indicatorLayout;
	private CustomizedRobotoRegularButton downloadButton;
	private ProgressBar progressBar;

	private CustomizedRobotoLightTextView loadingText;
	private CustomizedRobotoLightTextView percentText;
	private View loadingView;
	private CircleProgressBar circleProgress;
	private ImageButton dismissButton;
	private String[] previewUrls;

	/**
	 * Created once in initData and given loadingView as its window content each time
	 * showLoadingDialog runs.
	 */
	private Dialog loadingDialog;
	
	private ProgressView adLoadingProgress;
	/**
	 * 主题详情页面上用到的支付对话框
	 */
	private CoinPurchaseDialog purchaseManager;
	private PurchaseController iabHelper;
	/**
	 * 记录付费状态的管理器
	 */
	private SubscriptionDatabaseManager billingHelper;
	
	private ThemeManager themeManager;


	private String themeId;
	/**
	 * True for ids without the pay prefix, or once a stored record, the billing inventory or a
	 * purchase confirms ownership; it lets onClick download directly.
	 */
	private boolean hasPurchased;
	/**
	 * Set on any tap of the download button, so async results (onPurchased, the price query)
	 * continue into a download or purchase dialog only if the user already asked.
	 */
	private boolean downloadRequested;
	private IntegralwallManager.IIntegralPurchaseListener purchaseListener;
	/**
	 * True while the stored-record check started by canPurchase is still pending; a tap then shows
	 * a progress message instead of the purchase dialog. Cleared in onPurchased.
	 */
	private boolean needsRecordQuery;
	private DownLoadAdLayout adLayout;
	private CommonTopPanel topPanel;
	
	/**
	 * 下载进度与完成的回调
	 */
	private DownloadTarget downloadCallback = new DownloadTarget() {
		// Returns the theme id, or null if no theme was loaded.
		@Override
		public String getTargetKey() {
			return contentInfo != null ? contentInfo.getAuthor() : null;
		}

		// Progress for other themes is filtered out by comparing the reported author with this
		// theme's id.
		@Override
		public void onProgress(String author, int progress) {
			String name = null;
			if (contentInfo != null) {
				name = contentInfo.getAuthor();
			}
			if (name != null && name.equals(author)) {
				updateDownloadProgress(progress);
			}
		}

		// Closes the loading dialog and lets refreshButton derive the new button state from
		// ThemeManager.
		@Override
		public void onComplete(String name) {

			if (loadingDialog != null) {
				loadingDialog.dismiss();

			}
			refreshButton();
		}
	};

	/**
	 * Notified when a zip download finishes; UI changes are posted through runOnUiThread so they
	 * run on the main thread whichever thread calls onFinish.
	 */
	private DownloadFinishNotifier.FinishListener zipDownloadListener = new DownloadFinishNotifier.FinishListener() {

		@Override
		public void onFinish(String author) {
			// Finishes for other theme ids are ignored, and so is every finish while themeId is
			// null.
			if (themeId == null || !themeId.equals(author)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDownloadedState();
					// Depends on showLoadingDialog having run, because that is where percentText
					// and loadingText are looked up; startDownload shows the dialog in the same
					// runnable that registers this listener.
					showDownloadComplete();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAll();
	}
	
	/**
	 * The detail object and its id are validated before initViews and initData because both
	 * dereference contentInfo; a missing extra or an empty id finishes the activity before any
	 * view lookup.
	 */
	private void initAll(){
		setContentView(R.layout.theme_details_main);
		themeManager = ThemeManager.getInstance();
		contentInfo = (ThemeDetail) getIntent().getSerializableExtra("contentInfoBO");
		if (contentInfo == null) {
			finish();
			return;
		}
		themeId = contentInfo.getAuthor();
		if (TextUtils.isEmpty(themeId)) {
			finish();
			return;
		}
		context = this;
		initViews();
		initData();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the activity, so the button reflects downloads or theme
		// changes made elsewhere. Download listeners are re-registered here once startDownload
		// has registered them.
		if (listenersRegistered) {
			DownloadManager2.getInstance().addListener(downloadCallback);
			DownloadFinishNotifier.register(this, zipDownloadListener);
		}
		refreshButton();
	}

	/**
	 * The label views get resource strings with a trailing space appended; the value views beside
	 * them get text from the detail object.
	 */
	private void initViews() {
		themeGallery = (TwoWayGallery) findViewById(R.id.theme_details_view);
		CustomizedRobotoLightTextView author = (CustomizedRobotoLightTextView) findViewById(R.id.theme_details_author);
		CustomizedRobotoLightTextView size = (CustomizedRobotoLightTextView) findViewById(R.id.theme_details_size);

		CustomizedRobotoLightTextView authorTip = (CustomizedRobotoLightTextView) findViewById(R.id.theme_author);
		CustomizedRobotoLightTextView sizeTip = (CustomizedRobotoLightTextView) findViewById(R.id.theme_size);

		downloadButton = (CustomizedRobotoRegularButton) findViewById(R.id.theme_details_download);
		ImageView shareButton = (ImageView) findViewById(R.id.theme_details_share);
		indicatorLayout = (LinearLayout) findViewById(R.id.bottom_indicator);
		progressBar = (ProgressBar) findViewById(R.id.theme_details_progressbar);
		topPanel = (CommonTopPanel) findViewById(R.id.theme_detail_top);
		adLoadingProgress=(ProgressView)findViewById(R.id.ad_loading_progress);


		downloadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		String authorTipString = getResources().getString(R.string.theme_detail_author) + " ";
		String sizeTipString = getResources().getString(R.string.theme_detail_size) + " ";
		authorTip.setText(authorTipString);
		sizeTip.setText(sizeTipString);

		author.setText(contentInfo.getDownloadUrl());
		size.setText(contentInfo.getIconUrl());
	}

	/**
	 * The billing controller gets this activity as its listener, so onSetupFinished,
	 * onQueryInventoryFinished and onPurchaseFinished are its replies to setUp and the later
	 * calls.
	 */
	private void initData() {
		
		billingHelper = SubscriptionDatabaseManager.getInstance(getApplicationContext());
		iabHelper = new PurchaseController(getApplicationContext(), this);
		iabHelper.setUp();
		// The ad layout is built only when querySvip returns false for the yearly id; otherwise
		// adLayout stays null, and refreshAd and attachAdToDialog skip their ad work.
		if(!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
			adLayout = new DownLoadAdLayout(MmsApp.getApplication(),handler);
		}
		
		topPanel.setTitle(contentInfo.getPackageName());
		loadingDialog = new AlertDialog.Builder(this).create();

		LayoutInflater inflater = getLayoutInflater();
		// Inflated once and reused as the dialog content on every show.
		loadingView = inflater.inflate(R.layout.loading_dialog_layout,
				(ViewGroup) this.findViewById(R.id.loading_dialog));

		String url = contentInfo.getCategory();
		if (!TextUtils.isEmpty(url)) {
			// For example, a category value "a##b##c" gives three previews and three dots; a null
			// or empty value leaves the gallery and the indicator row empty.
			previewUrls = url.split("##");
			for (String string : previewUrls) {
				previewList.add(string);
			}
		}

		setupPreviewGallery();

		// canPurchase returns an immediate answer and also takes this activity as a callback, so
		// onPurchased can follow later; a false answer means the record check is still owed.
		if (themeId.startsWith("com.nordelor.sms.theme.pay")) {
			hasPurchased = PurchaseManager.getInstance().canPurchase(context, themeId, billingHelper, this);
			if (!hasPurchased) {
				needsRecordQuery = true;
			}
		} else {
			hasPurchased = true;
		}

	}

	/**
	 * Picks one of three states: installed and currently applied (disabled, "applied" label),
	 * installed but not applied (apply state), or not installed (free or pay label from getSlot).
	 * Slot values other than -1 and 0 leave the button as it was. Two different ThemeManager
	 * classes are consulted: the store one for installation and the ui.theme one for the active
	 * name.
	 */
	private void refreshButton() {
		if (themeManager.hasTheme(contentInfo.getAuthor())) {
			// 判断是否已经应用该主题
			if (com.nordelor.coolsms.ui.theme.ThemeManager.getInstance().getThemeName().equals(contentInfo.getAuthor())) {
				downloadButton.setText(R.string.mine_resource_theme_detail_applyed_btn);
				downloadButton.setBackgroundResource(R.color.theme_detail_button_applyed_bg);
				downloadButton.setClickable(false);
			} else {
				showDownloadedState();
			}
		} else {
			if (contentInfo.getSlot() == -1) {
				downloadButton.setText(R.string.theme_detail_free);
				downloadButton.setBackgroundResource(R.color.theme_detail_button_free_bg);
			} else if (contentInfo.getSlot() == 0) {
				downloadButton.setText(R.string.theme_detail_pay);
				downloadButton.setBackgroundResource(R.color.theme_detail_button_bg);
			}
		}
	}

	/**
	 * One dot view is inflated per preview, and only the first gets the selected shape, to match
	 * setSelection(0).
	 */
	private void setupPreviewGallery() {

		previewAdapter = new ThemeDetailsAdapter(context, previewList);
		themeGallery.setAdapter(previewAdapter);
		themeGallery.setSelection(0);

		for (int i = 0; i < previewList.size(); i++) {
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			View v = LayoutInflater.from(context).inflate(R.layout.theme_detail_bottom_point, null);
			v.setLayoutParams(mParams);
			if (i == 0) {
				ImageView imageView = (ImageView) v.findViewById(R.id.point_imageview);
				imageView.setBackgroundResource(R.drawable.indicator_shape);
			}
			indicatorLayout.addView(v);
		}

		themeGallery.setOnItemSelectedListener(new TwoWayAdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(TwoWayAdapterView arg0) {

			}

			@Override
			public void onItemSelected(TwoWayAdapterView arg0, View arg1, int arg2, long arg3) {
				// Repaints every dot; for example, with three previews and position 1 selected,
				// dot 1 gets indicator_shape and dots 0 and 2 get the unselected shape. This
				// relies on the indicator children being in the same order as previewList.
				if (indicatorLayout != null) {
					for (int i = 0; i < previewList.size(); i++) {
						LinearLayout mLayout = (LinearLayout) indicatorLayout.getChildAt(i);
						ImageView imageView = (ImageView) mLayout.findViewById(R.id.point_imageview);
						if (i == arg2) {
							imageView.setBackgroundResource(R.drawable.indicator_shape);
						} else {
							imageView.setBackgroundResource(R.drawable.indicator_shape_unselected);
						}
					}
				}

			}
		});
	}

	
	/**
	 * Coin price handed to the purchase dialog; it keeps this initial value until queryPrice
	 * succeeds.
	 */
	private int themePrice=300;
	/**
	 * Runs after the record check reports no purchase. On success, the first returned entry's
	 * mPrice (cast to int, so any fraction is dropped) replaces themePrice, the record-query
	 * progress is dismissed, and the purchase dialog opens only if the user already tapped
	 * download. On failure nothing changes.
	 */
	private void queryPrice() {
		if (isFinishing()) {
			return;
		}
		
		int[] priceIds = new int[] { 740 };
		int[] promotionIds = new int[] { 1 };
		TokenCoinApi tc = TokenCoinApi.getInstance(MmsApp.getMmsApp());

		tc.queryServicePrice(promotionIds, priceIds, new ServicePriceHttpHandler.IServicePriceQueryListener() {
			@Override
			public void onServicePriceQuerySuccess(List priceInfos) {
				themePrice=(int) ((ServicePrice) priceInfos.get(0)).mPrice;
				PurchaseManager.getInstance().dismissProgress();
				if (downloadRequested) {
					setupPurchaseOptions();
				}
			}
			@Override
			public void onServicePriceQueryFail(int errorCode) {
			}
		});
		
		
	}

	
	/**
	 * Built on the first call and cached; later calls return the same listener, so the productId
	 * captured by the first call is the one that gets recorded.
	 */
	private IntegralwallManager.IIntegralPurchaseListener createPurchaseListener(final String productId) {
		if (purchaseListener == null) {
			purchaseListener = new IntegralwallManager.IIntegralPurchaseListener() {

				@Override
				public void onIntegralPurchaseSuccess(CommodityInfo info) {
					if (info != null) {
						StatisticsUploader.logEventWithTag("theme_coins_success", "");
						try {
							SubscriptionDatabaseManager mangager = SubscriptionDatabaseManager.getInstance(MmsApp.getMmsApp());
							// The coin purchase is stored locally under "coinsdk" before
							// downloading; if anything in this block throws, the exception is
							// swallowed and the download does not start.
							mangager.insertPurchase(new Purchase("coinsdk", productId));
							startDownload();
						} catch (Throwable e) {}
					}
				}

				@Override
				public void onIntegralPurchaseFailed(CommodityInfo info, int arg1) {
					StatisticsUploader.logEventWithTag("theme_coins_fail", "");
					String failString = getString(R.string.purchase_combo_level1_buy_failed);
					Toast.makeText(ThemeDetailsActivity.this, failString, Toast.LENGTH_SHORT).show();
				}
			};
		}
		return purchaseListener;
	}

	/**
	 * Builds a new dialog on each call, replacing the instance that onActivityResult forwards to.
	 * The first button starts the SVIP subscription through startSvip; the second starts the
	 * billing subscription flow for themeId.
	 */
	private void setupPurchaseOptions() {

		purchaseManager = new CoinPurchaseDialog(ThemeDetailsActivity.this, themeId,themePrice, createPurchaseListener(themeId));
		
		purchaseManager.setPurchaseType(0);
		purchaseManager.showPurchaseDialog("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StatisticsUploader.logEventWithTag("svip_subs_vip_purchase_click", "");
				purchaseManager.dismissDialog();
				purchaseManager.startSvip(ThemeDetailsActivity.this, new CoinPurchaseDialog.ResultListener() {
					
					@Override
					public void onResult(boolean result) {
						if (result==true) {
							startDownload();
						}else {
							String failString = getString(R.string.purchase_combo_level1_buy_failed);
							Toast.makeText(ThemeDetailsActivity.this, failString, Toast.LENGTH_SHORT).show();
						}
						
					}
				});

			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// google pay billing
				purchaseManager.dismissDialog();
				StatisticsUploader.logEventWithTag("svip_subs_theme_purchase_click", "");
				// If billing setup has not completed, a failure toast is shown in place of the
				// billing flow.
				if (iabHelper.isSetupComplete()) {
					iabHelper.launchSubscriptionFlow(ThemeDetailsActivity.this, themeId);
				} else {
					Toast.makeText(ThemeDetailsActivity.this, R.string.purchase_combo_level1_buy_failed,
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Mirrors the registration in onStart, so no download callbacks reach the activity while it is
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DownloadManager2.getInstance().removeListener(downloadCallback);
		DownloadFinishNotifier.unregister(this, zipDownloadListener);

	}

	/**
	 * Both the coin dialog and the billing controller see every result; the boolean returned by
	 * handleActivityResult is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (purchaseManager != null) {
			purchaseManager.onActivityResult(requestCode, resultCode, data);
		}
		
		if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {

		}
	}

	/**
	 * Checks run in order: already downloaded → apply; no network → toast; purchased → download;
	 * record check pending → progress message; otherwise → purchase dialog. For example, a paid
	 * theme whose record check came back false reaches the last branch, and queryPrice has by then
	 * tried to fetch its price.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.theme_details_download) {
			downloadRequested = true;
			if (downloaded) {
				if (contentInfo.getSlot() == -1) {
					StatisticsUploader.reportDataRecord(themeId, "i000_gs", 2, 0, -1, null, "-1" + ";" + "-1");
				} else {
					StatisticsUploader.reportDataRecord(themeId, "i000_gs_pa", 2, 0, -1, null, "-1" + ";" + "-1");
				}
				// Lets applyThemeAfterAd act once for this tap.
				applying=true;
				loadApplyAd();
			} else if (!NetworkUtil.isNetworkConnected(this)) {
				String networkErrorStr = getString(R.string.resource_store_network_error);
				Toast.makeText(this, networkErrorStr, Toast.LENGTH_SHORT).show();
			} else if (hasPurchased) {
				startDownload();
			} else if (needsRecordQuery) {
				PurchaseManager.getInstance().showProgress(getString(R.string.theme_query_record), this);
			} else {
				setupPurchaseOptions();
			}

		} else if (v.getId() == R.id.theme_details_share) {
			// The share text is msg1, the title and msg2 separated by spaces, with the link
			// appended directly after msg2. The link has its market: scheme prefix replaced by the
			// Play Store web prefix so it opens outside the store app.
			StringBuffer sb = new StringBuffer();
			String link = contentInfo.getLanguage();
			if (contentInfo.getSlot() == -1) {
				StatisticsUploader.reportDataRecord("" + contentInfo.getPrice(), "s000_gs", 0, contentInfo.getDownloadCount(),
						-1, null, "-1" + " ; " + contentInfo.getDownloadCount());
			} else {
				StatisticsUploader.reportDataRecord("" + contentInfo.getPrice(), "s000_gs_pa", 0,
						contentInfo.getDownloadCount(), -1, null, "-1" + " ; " + contentInfo.getDownloadCount());
			}
			link = link.replace("market://", "https://play.google.com/store/apps/");

			String shareMsg1 = getResources().getString(R.string.theme_share_msg1);
			String shareMsg2 = getResources().getString(R.string.theme_share_msg2);
			sb.append(shareMsg1 + " " + contentInfo.getPackageName() + " " + shareMsg2).append(link);
			DownloadSwitch.share(this, sb.toString());
		}
	}
	
	/**
	 * The theme is applied only from the loader's onLoaded callback.
	 */
	void loadApplyAd(){
		new AdLoader(this, 2686).load(new AdLoader.LoadCallback() {
			
			@Override
			public void onLoaded() {
				applyThemeAfterAd();
			}
		}, null);
	}
	boolean applying;
	/**
	 * The applying flag makes repeated onLoaded calls harmless: only the first shows the success
	 * dialog and applies the theme. The dialog is shown before applyTheme runs.
	 */
	void applyThemeAfterAd(){
		if(applying){
			applying = false;
			if (applyDialog != null && applyDialog.isShowing()) {
				applyDialog.dismiss();
				applyDialog=null;
			}
			showSuccessDialog();
			com.nordelor.coolsms.ui.theme.ThemeManager.getInstance().applyTheme(themeId);
		}
	}
	
	Dialog applyDialog;
	Dialog successDialog;
	/**
	 * Hides the ad progress view, then shows a non-cancelable dialog only if the activity is not
	 * finishing. After a 1500 ms delay on the dialog's decor view, it closes the dialog, opens
	 * RecommendThemeActivity with CLEAR_TOP and finishes this activity.
	 */
	void showSuccessDialog() {
		dismissProgress();
		final Dialog dialog = new Dialog(this, R.style.continue_to_ad_dialog);
		dialog.setContentView(R.layout.set_active_theme_success);
		dialog.setCancelable(false);
		TextView msg = (TextView) dialog.findViewById(R.id.set_activie_theme_success_text);
		if (!this.isFinishing()) {
			dialog.show();
			successDialog = dialog;
			Window w = dialog.getWindow();
			w.getDecorView().postDelayed(new Runnable() {

				@Override
				public void run() {
					// A failure to dismiss is ignored so the navigation below still runs.
					try {
						if (successDialog != null) {
							successDialog.dismiss();
							successDialog = null;
						}
					} catch (Throwable e) {
					}
					Intent intent = new Intent(ThemeDetailsActivity.this, RecommendThemeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ThemeDetailsActivity.this.startActivity(intent);
					ThemeDetailsActivity.this.overridePendingTransition(R.anim.bottom_in,R.anim.bottom_out);
					ThemeDetailsActivity.this.finish();
				}
			}, 1500);
		}

	}
	public void showProgress(){
		if(adLoadingProgress!=null){
			adLoadingProgress.setVisibility(View.VISIBLE);
			adLoadingProgress.start();
		}
	}
	/**
	 * Called from the success dialog and from the loading dialog's dismiss listener while the
	 * download ad is still loading.
	 */
	public void dismissProgress(){
		if(adLoadingProgress!=null){
			adLoadingProgress.setVisibility(View.GONE);
			adLoadingProgress.stop();
		}
	}

	/**
	 * Reports statistics, then does the rest through runOnUiThread, since it is reached from
	 * click, billing and coin callbacks alike. Setting listenersRegistered lets onStart re-add the
	 * download listeners after a stop. The download ad loader is created once, and a new load
	 * starts only when it is not already loading.
	 */
	private void startDownload() {
		if (contentInfo.getSlot() == -1) {
			StatisticsUploader.reportDataRecord("" + contentInfo.getPrice(), "a000_gs", 2, contentInfo.getDownloadCount(), -1,
					null, "-1" + " ; " + contentInfo.getDownloadCount());
		} else {
			StatisticsUploader.reportDataRecord("" + contentInfo.getPrice(), "a000_gs_pa", 2, contentInfo.getDownloadCount(),
					-1, null, "-1" + " ; " + contentInfo.getDownloadCount());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DownloadManager2.getInstance().startDownload(contentInfo, 1);
				DownloadManager2.getInstance().addListener(downloadCallback);
				DownloadFinishNotifier.register(ThemeDetailsActivity.this, zipDownloadListener);
				listenersRegistered = true;
				showLoadingDialog();
				if(adLoader==null){
					adLoader=new AdLoader((Activity)context, 2688);
					adLoader.load(new AdLoader.LoadCallback() {
						@Override
						public void onLoaded() {
						}
					}, null,true);
				}else if(!adLoader.isLoading()){
					adLoader.load(new AdLoader.LoadCallback() {
						@Override
						public void onLoaded() {
						}
					}, null,true);
				}
			}
		});
	}

	/**
	 * Setting downloaded switches the next tap on the download button to the apply path in
	 * onClick.
	 */
	private void showDownloadedState() {
		downloadButton.setText(R.string.mine_resource_theme_detail_apply_btn);
		downloadButton.setBackgroundResource(R.color.theme_detail_button_downloaded_bg);
		downloadButton.setTextColor(context.getResources().getColorStateList(R.color.white));
		progressBar.setVisibility(View.GONE);
		downloaded = true;
	}

	/**
	 * Values above 100 are ignored. For example, 42 gives the button "<downloading>(42%)" and sets
	 * the bar to 42; the dialog's circle and "42%" text update only once showLoadingDialog has
	 * assigned circleProgress.
	 */
	private void updateDownloadProgress(int progress) {
		if (progress <= 100) {
			String title = getString(R.string.theme_detail_downloading) + "(" + progress + "%)";
			downloadButton.setText(title);
			downloadButton.setTextColor(context.getResources().getColorStateList(
					R.color.theme_detail_bottom_downloading_text));
			downloadButton.setBackgroundResource(R.color.theme_detail_bottom_downloading_bg);
			progressBar.setProgress(progress);
			progressBar.setVisibility(View.VISIBLE);
			
			String pr = progress + "%";
		
			if (circleProgress != null) {
				circleProgress.setProgress(progress);
				percentText.setText(pr);
				
			}
		}
	}

	/**
	 * The ad refresh happens even when the activity is finishing; the dialog part is skipped then.
	 * show() comes before setContentView on the window, and the width is the screen width minus 24
	 * dp converted by dip2px. For example, if dip2px gives 72 px on a 1080 px screen, the dialog
	 * is 1008 px wide.
	 */
	private void showLoadingDialog() {

		if (adLayout != null) {

			/**
			 * 到了执行点，刷新弹窗上的广告
			 */

			adLayout.refreshAd();
		}

		if (!this.isFinishing()) {
			loadingDialog.show();
			loadingDialog.getWindow().setContentView(loadingView);

			int screen_width = DisplayUtils.getScreenWidth(context);

			int dialogMargin = DisplayUtils.dip2px(24.0F);
			int dialogWidth = screen_width - dialogMargin;

			WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
			params.width = dialogWidth;
			loadingDialog.getWindow().setAttributes(params);

			// These views are looked up each time the dialog is shown, so the fields stay null
			// until the first show.
			circleProgress = (CircleProgressBar) loadingView.findViewById(R.id.loading_progressbar);
			circleProgress.setSectorBackgroundColor(context.getResources().getColor(R.color.theme_detail_dialog_bg));
			circleProgress.setSectorColor(context.getResources().getColor(R.color.white));
			circleProgress.setDrawTip(true);
			
			percentText = (CustomizedRobotoLightTextView) loadingView.findViewById(R.id.loading_precent);
			loadingText = (CustomizedRobotoLightTextView) loadingView.findViewById(R.id.loading_text);
			dismissButton = (ImageButton) loadingView.findViewById(R.id.dialog_dismiss);

			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadingDialog.dismiss();

				}
			});

			// Closing the dialog while the download ad is still loading hides the ad progress
			// view.
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(adLoader!=null){
						if(adLoader.isLoading()){
							dismissProgress();
						}
					}
				}
			});

			attachAdToDialog();

		}
	}
	
	/**
	 * Called both from the handler and from showLoadingDialog, so the ad is attached whichever
	 * comes last: the ad becoming ready or the dialog view existing. adAdded keeps it from being
	 * added twice. The cast requires loadingView's root to be a RelativeLayout, and the ad is
	 * placed below buttom_view.
	 */
	private void attachAdToDialog() {
		if (loadingView != null && adLayout != null && adReady && !adAdded) {

			RelativeLayout dialogLayout = (RelativeLayout) loadingView;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.buttom_view);

			adLayout.setLayoutParams(params);
			dialogLayout.addView(adLayout);
			adAdded = true;
		}
	}

	private void showDownloadComplete() {
		percentText.setText(R.string.theme_detail_download_complete);
		loadingText.setText(R.string.theme_detail_download_congratulate);
	}

	/**
	 * Releases preview images and the list, disposes the billing controller and removes the
	 * download listeners before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (previewAdapter != null) {
			previewAdapter.clearImages();
			previewAdapter = null;
		}
		if (previewList != null) {
			previewList.clear();
			previewList = null;
		}

		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}

		DownloadManager2.getInstance().removeListener(downloadCallback);
		DownloadFinishNotifier.unregister(this, zipDownloadListener);
		
		adLayout = null;
		
		super.onDestroy();
	}

	/**
	 * Answer of the stored-record check started in initData; needsRecordQuery is cleared either
	 * way. A found record marks the theme purchased and downloads it if the user already tapped;
	 * otherwise the price query runs, and the purchase dialog follows from it.
	 */
	@Override
	public void onPurchased(boolean result) {
		needsRecordQuery = false;
		if (result) {
			hasPurchased = true;
			PurchaseManager.getInstance().dismissProgress();
			if (downloadRequested) {
				startDownload();
			}
		} else {
			queryPrice();
		}

	}
	
	/**
	 * The inventory query runs only when setup succeeded and the theme is not yet known to be
	 * purchased, and it asks about themeId alone.
	 */
	@Override
	public void onSetupFinished(boolean result) {
		if (result && iabHelper.isSetupComplete() && !hasPurchased) {
			List<String> productList = new ArrayList<String>();
			productList.add(themeId);
			iabHelper.queryInventory(false, null, productList);
		}
	}

	/**
	 * A matching purchase is stored locally and marks the theme purchased, but no download starts
	 * until the next tap.
	 */
	@Override
	public void onQueryInventoryFinished(boolean result, Inventory inventory) {
		if (result && inventory != null && inventory.getAllPurchases().size() > 0) {
			Purchase purchase = inventory.getPurchase(themeId);
			if (purchase != null) {
				billingHelper.insertPurchase(purchase);
				hasPurchased = true;
			}
		}

	}

	/**
	 * On success, the SKU is reported and the purchase stored when present; the download starts
	 * even when info is null.
	 */
	@Override
	public void onPurchaseFinished(boolean result, Purchase info) {
		if (result) {
			StatisticsUploader.reportDataRecord(themeId, "j005", 1, 0, info != null ? info.getSku() : null);
			if (info != null) {
				billingHelper.insertPurchase(info);
			}
			startDownload();
		} else {
			StatisticsUploader.reportDataRecord(themeId, "j005", 0, 0, null);

		}

	}
	
	
	/**
	 * Loader for the ad shown during downloads; created lazily in startDownload and reused after
	 * that.
	 */
	private AdLoader adLoader;
	/**
	 * Given to DownLoadAdLayout; message 1 marks the ad ready and tries to attach it to the
	 * loading dialog. Other message codes are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				adReady = true;
				attachAdToDialog();
				break;
			}
		}
	};
	
	private boolean adReady = false;
	/**
	 * Set by showDownloadedState; while true, the download button applies the theme instead of
	 * downloading.
	 */
	private boolean downloaded = false;
	private boolean adAdded = false;
	/**
	 * Becomes true in startDownload; onStart re-registers the download listeners only after that.
	 */
	private boolean listenersRegistered = false;
}
