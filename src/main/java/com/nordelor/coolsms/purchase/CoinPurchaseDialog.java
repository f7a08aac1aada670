/*
 * Builds and shows a purchase dialog for one item priced in coins, with a VIP button, a direct-buy
 * button and, when the user's coin balance covers the price, a pay-with-coins button. When the
 * coin service is available but the balance falls short, the dialog instead holds a two-page
 * ViewPager whose second page lists up to three apps from the coin service's ad feed. Those rows
 * are filled later by preload callbacks that write into the ad view fields. Coin purchases go
 * through a confirm dialog and then TokenCoinApi.purchaseCommodityI with the listener given at
 * construction. startSvip and onActivityResult work as a pair: the host activity must forward its
 * results here so a VIP outcome reaches the ResultListener.
 */
package com.nordelor.coolsms.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.PackageUtil;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.databean.AppAdDataBean;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.integralwall.AppAdsDataManager.IAppAdsDataListener;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager.IIntegralPurchaseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <br>类描述:主题/表情购买dialog(弹出积分墙)
 * 
 */
public class CoinPurchaseDialog {
	/**
	 * fillAdViews, showIntegralBuyDialog and createIntegralwallView cast this to Activity outside
	 * any try block, so building the wall page with a non-Activity context throws
	 * ClassCastException.
	 */
	private Context mContext;
	/**
	 * Replaced on each showPurchaseDialog call, so dismissDialog only reaches the most recent
	 * dialog.
	 */
	private Dialog dialog;
	private boolean mIsShowed = false;
	/**
	 * 0 logs statistics events under theme names and any other value under sticker names; set it
	 * with setPurchaseType before the user clicks.
	 */
	private int mPurchaseType = 0;
	
	/**
	 * Its mPoints is the value compared with the user's balance and shown in the confirm and tip
	 * texts.
	 */
	private CommodityInfo mCommodity;
	private IIntegralPurchaseListener mPurchaseListener;
	private ArrayList<AppAdDataBean> mAdList = new ArrayList<AppAdDataBean>();
	/**
	 * These ad row fields stay null until createIntegralwallView assigns them, so fillAdViews must
	 * only run after it; row 1 shows ads.get(0), row 2 ads.get(1), row 3 ads.get(2).
	 */
	private KPNetworkImageView mAdImage1;
	private KPNetworkImageView mAdImage2;
	private KPNetworkImageView mAdImage3;
	private TextView mAdTitle1;
	private TextView mAdTitle2;
	private TextView mAdTitle3;
	private TextView mAdButton1;
	private TextView mAdButton2;
	private TextView mAdButton3;
	private View mAdCoins1;
	private View mAdCoins2;
	private View mAdCoins3;
	private View mAdView1;
	private View mAdView2;
	private View mAdView3;
	private TextView mCoinsText1;
	private TextView mCoinsText2;
	private TextView mCoinsText3;
	private ImageView mAdStars1;
	private ImageView mAdStars2;
	private ImageView mAdStars3;
	private TextView mTipText;
	private View mAdContainer;
	
	/**
	 * Set by startSvip and read by onActivityResult.
	 */
	private ResultListener resultListener;

	/**
	 * Only stores its inputs; the coin service is not queried until showPurchaseDialog runs.
	 */
	public CoinPurchaseDialog(Context context, String key, int price,
			IIntegralPurchaseListener purchaseListener) {
		mContext = context;
		mCommodity = new CommodityInfo(key, price, null);
		mPurchaseListener = purchaseListener;
	}
	
	/**
	 * vipClick runs and then the dialog closes, while themeClick is attached as is and leaves the
	 * dialog open.
	 */
	public void showPurchaseDialog(String price, OnClickListener vipClick,
			  OnClickListener themeClick) {
		dialog = new CustomAlertDialog(mContext);
		
		TokenCoinApi.getInstance(MmsApp.getMmsApp());
		View dlgForm ;
		// Example: service available, balance 50 and price 100 gives the pager with pay and free
		// tabs; a balance of 150, or an unavailable service, gives the single pay-only layout.
		if (TokenCoinApi.isAvailable(MmsApp.getMmsApp()) && !TokenCoinApi.getInstance(MmsApp.getMmsApp()).isIntegralEnough(mCommodity.mPoints)) {
			dlgForm = LayoutInflater.from(mContext).inflate(R.layout.theme3_purchase_dialog, null, false);
			
			 final ViewPager viewPager = (ViewPager) dlgForm.findViewById(R.id.theme3_purchase_paper);
			 final TextView payStare = (TextView)dlgForm.findViewById(R.id.theme3_purchase_pay);
			 final TextView freeStare = (TextView)dlgForm.findViewById(R.id.theme3_purchase_free);
			 final ImageView payStareImg = (ImageView)dlgForm.findViewById(R.id.theme3_purchase_pay_img);
			 final ImageView freeStareImg = (ImageView)dlgForm.findViewById(R.id.theme3_purchase_free_img);
		
			 List<View> views = new ArrayList<View>();
			 // flag true selects the pay-and-play layout; the balance was just found short, so
			 // this page's coin button is normally hidden.
			 views.add(createPurchaseView(price, vipClick, themeClick, true));
			 
			 
			 // Tab taps, the initial state and onPageSelected all apply the same styling: the
			 // active tab's indicator image is shown and its text gets the first color, while the
			 // other tab's image is hidden and its text gets the second color.
			 payStare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(0);
					payStareImg.setVisibility(View.VISIBLE);
					freeStareImg.setVisibility(View.GONE);
					payStare.setTextColor(Color.parseColor("#ffffffff"));
					freeStare.setTextColor(Color.parseColor("#85ffffff"));
				}
			 });

			 
			 freeStare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(1);
					payStareImg.setVisibility(View.GONE);
					freeStareImg.setVisibility(View.VISIBLE);
					payStare.setTextColor(Color.parseColor("#85ffffff"));
					freeStare.setTextColor(Color.parseColor("#ffffffff"));
				}
			 });
			 
			 payStareImg.setVisibility(View.VISIBLE);
			 freeStareImg.setVisibility(View.GONE);
			 payStare.setTextColor(Color.parseColor("#ffffffff"));
			 freeStare.setTextColor(Color.parseColor("#85ffffff"));
			 
			 // Building this page also assigns the ad row fields and starts the ad preload.
			 views.add(createIntegralwallView());
			 DialogPagerAdapter pagerAdapter = new DialogPagerAdapter(views);
			 
			 viewPager.setAdapter(pagerAdapter);
			 
			 
			 SharedPrefsHelper.getCommonPreferences(MmsApp.getMmsApp());

			 payStareImg.setVisibility(View.VISIBLE);
			 freeStareImg.setVisibility(View.GONE);
			 payStare.setTextColor(Color.parseColor("#ffffffff"));
			 freeStare.setTextColor(Color.parseColor("#85ffffff"));

			 // The listener is attached only after page 0 is selected, so onPageSelected does not
			 // fire for this initial selection; the styling set just above covers it.
			 viewPager.setCurrentItem(0);
			 viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					if (arg0 == 0) {
						payStareImg.setVisibility(View.VISIBLE);
						freeStareImg.setVisibility(View.GONE);
						payStare.setTextColor(Color.parseColor("#ffffffff"));
						freeStare.setTextColor(Color.parseColor("#85ffffff"));
					} else {
						payStareImg.setVisibility(View.GONE);
						freeStareImg.setVisibility(View.VISIBLE);
						payStare.setTextColor(Color.parseColor("#85ffffff"));
						freeStare.setTextColor(Color.parseColor("#ffffffff"));
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		} else {
			dlgForm = createPurchaseView(price, vipClick, themeClick, false);
		}
		
		
		// Any failure from setContentView or show is swallowed, and the call then returns with no
		// dialog visible.
		try {
		    dialog.setContentView(dlgForm);
			dialog.show();
		} catch (Throwable e) { }
	}
	
	/**
	 * Does nothing when no dialog has been created or it is already hidden; errors during dismiss
	 * are ignored.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			try {
		        if (dialog.isShowing()) {
					dialog.dismiss();
				}
		    } catch (Throwable e) { }
		}
	}

	/**
	 * flag chooses the layout: false gives the pay-only form used as the whole dialog, true gives
	 * the first pager page.
	 */
	private View createPurchaseView(String price, final OnClickListener vipClick, OnClickListener themeClick, boolean flag) {
		View dlgForm;
		if (!flag) {
			dlgForm = LayoutInflater.from(mContext).inflate(R.layout.theme3_purchase_onlypay_dialog, null, false);
		} else {
			dlgForm = LayoutInflater.from(mContext).inflate(R.layout.theme3_purchase_play_dialog, null, false);
		}
		
		TextView vipButton = (TextView) dlgForm
				.findViewById(R.id.theme3_purchase_vip);
		TextView themeButton = (TextView) dlgForm
				.findViewById(R.id.theme3_purchase_theme);
		TextView iWallButton = (TextView) dlgForm
				.findViewById(R.id.theme3_purchase_iwall);
		
		String buyPrice = mContext.getResources().getString(R.string.svip_subs_main_buy_btn_text);
		vipButton.setText(mContext.getResources().getString(R.string.leftdrawer_nav_getvip));
		themeButton.setText(buyPrice);
		
		// Closes this dialog after vipClick returns, unlike themeButton, which gets themeClick
		// directly and leaves the dialog open.
		vipButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vipClick.onClick(v);
				dismissDialog();
			}
		});
		themeButton.setOnClickListener(themeClick);
		
		
		// Checked once when the view is built: the button is visible only if the balance already
		// covers the price, and a later change in balance does not update it.
		if (TokenCoinApi.getInstance(MmsApp.getMmsApp()).isIntegralEnough(mCommodity.mPoints)) { // 积分足够可以购买商品
			iWallButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mPurchaseType == 0) {
						StatisticsUploader.logEvent("theme_coins_click", "");
					} else {
						StatisticsUploader.logEvent("sticker_coins_click", "");
					}
					// The confirm text is formatted with the current balance and the price; the
					// cancel handler does nothing.
					DialogUtil.showConfirmDialog(mContext, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mPurchaseType == 0) {
								StatisticsUploader.logEvent("theme_coins_buy", "");
							} else {
								StatisticsUploader.logEvent("sticker_coins_buy", "");
							}
							// The outcome of the coin purchase goes to the listener passed to the
							// constructor.
							TokenCoinApi.getInstance(MmsApp.getMmsApp()).purchaseCommodityI(mCommodity, mPurchaseListener);
						}
					}, new DialogInterface.OnClickListener() {
								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}, mContext.getString(R.string.tip), mContext.getResources().getString(R.string.theme3_purchase_iwall_dialog_buy_msg, 
							TokenCoinApi.getInstance(MmsApp.getMmsApp()).getUserIntegral(), mCommodity.mPoints), mContext.getString(R.string.ok), mContext.getString(R.string.cancel));
					// Runs right after the separate confirm dialog is requested, so only the
					// confirm dialog stays on screen.
					dismissDialog();
				}
			});
			iWallButton.setVisibility(View.VISIBLE);
		} else {
			iWallButton.setVisibility(View.GONE);
		}
		
		return dlgForm;
	}
	
	/**
	 * Ignores null or empty lists; otherwise it fills the rows inside runOnUiThread, so the views
	 * are touched on the UI thread whichever thread the callback runs on.
	 */
	private void fillAdViews(final List<AppAdDataBean> ads) {
		if (ads != null && ads.size() > 0) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mAdContainer.setVisibility(View.VISIBLE);
						
						// With fewer than three ads, a later get throws and the catch below ends
						// the filling, leaving the remaining rows in their layout state with no
						// click listener.
						final AppAdDataBean bean1 = ads.get(0);
						if (bean1 != null) {
							mAdImage1.setImageUrl(bean1.getIconUrl());
							mAdTitle1.setText(bean1.getAppName());
							mCoinsText1.setText("+" + bean1.getIntegral());
							// The score picks a star image: 4.0 or less gives start3, above 4.0 up
							// to 4.5 gives start2, and above 4.5 gives start1; for example, 4.3
							// gives start2.
							if (bean1.getScore() <= 4.0) {
								mAdStars1.setImageResource(R.drawable.theme3_purchase_dialog_start3);
							} else if (bean1.getScore() <= 4.5) {
								mAdStars1.setImageResource(R.drawable.theme3_purchase_dialog_start2);
							} else {
								mAdStars1.setImageResource(R.drawable.theme3_purchase_dialog_start1);
							}
							// An installed app shows the button view and hides the coin reward; an
							// app that is not installed shows the reward instead.
							if (PackageUtil.isInstalled(mContext, bean1.getPackageName())) {
								mAdButton1.setVisibility(View.VISIBLE);
								mAdCoins1.setVisibility(View.GONE);
							} else {
								mAdButton1.setVisibility(View.GONE);
								mAdCoins1.setVisibility(View.VISIBLE);
							}
							// The bean is captured as final so the click reports this row's ad to
							// the coin service.
							mAdView1.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									TokenCoinApi.getInstance(MmsApp.getMmsApp()).onAppAdClicked(mContext, 
											bean1);
								}
							});
						}
						
						final AppAdDataBean bean2 = ads.get(1);
						if (bean2 != null) {
							mAdImage2.setImageUrl(bean2.getIconUrl());
							mAdTitle2.setText(bean2.getAppName());
							mCoinsText2.setText("+" + bean2.getIntegral());
							if (bean2.getScore() <= 4.0) {
								mAdStars2.setImageResource(R.drawable.theme3_purchase_dialog_start3);
							} else if (bean2.getScore() <= 4.5) {
								mAdStars2.setImageResource(R.drawable.theme3_purchase_dialog_start2);
							} else {
								mAdStars2.setImageResource(R.drawable.theme3_purchase_dialog_start1);
							}
							if (PackageUtil.isInstalled(mContext, bean2.getPackageName())) {
								mAdButton2.setVisibility(View.VISIBLE);
								mAdCoins2.setVisibility(View.GONE);
							} else {
								mAdButton2.setVisibility(View.GONE);
								mAdCoins2.setVisibility(View.VISIBLE);
							}
							mAdView2.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									TokenCoinApi.getInstance(MmsApp.getMmsApp()).onAppAdClicked(mContext, 
											bean2);
								}
							});
						}
						
						final AppAdDataBean bean3 = ads.get(2);
						if (bean3 != null) {
							mAdImage3.setImageUrl(bean3.getIconUrl());
							mAdTitle3.setText(bean3.getAppName());
							mCoinsText3.setText("+" + bean3.getIntegral());
							if (bean3.getScore() <= 4.0) {
								mAdStars3.setImageResource(R.drawable.theme3_purchase_dialog_start3);
							} else if (bean3.getScore() <= 4.5) {
								mAdStars3.setImageResource(R.drawable.theme3_purchase_dialog_start2);
							} else {
								mAdStars3.setImageResource(R.drawable.theme3_purchase_dialog_start1);
							}
							if (PackageUtil.isInstalled(mContext, bean3.getPackageName())) {
								mAdButton3.setVisibility(View.VISIBLE);
								mAdCoins3.setVisibility(View.GONE);
							} else {
								mAdButton3.setVisibility(View.GONE);
								mAdCoins3.setVisibility(View.VISIBLE);
							}
							mAdView3.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									TokenCoinApi.getInstance(MmsApp.getMmsApp()).onAppAdClicked(mContext, 
											bean3);
								}
							});
						}
					} catch (Throwable e) { }
				}
			});
		}
	}
	
	/**
	 * Called from the ad data callback once the balance is enough; unlike the coin button path, it
	 * logs no statistics and does not close the purchase dialog.
	 */
	private void showIntegralBuyDialog() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					DialogUtil.showConfirmDialog(mContext, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TokenCoinApi.getInstance(MmsApp.getMmsApp()).purchaseCommodityI(mCommodity, mPurchaseListener);
						}
					}, new DialogInterface.OnClickListener() {
								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}, mContext.getString(R.string.tip), mContext.getResources().getString(R.string.theme3_purchase_iwall_dialog_buy_msg, 
							TokenCoinApi.getInstance(MmsApp.getMmsApp()).getUserIntegral(), mCommodity.mPoints), mContext.getString(R.string.ok), mContext.getString(R.string.cancel));
				} catch (Throwable e) { }
			}
		});
	}
	
	/**
	 * Inflates the second pager page, binds the ad row fields and starts the ad preload; it must
	 * run before any fillAdViews call.
	 */
	private View createIntegralwallView() {
		View dlgForm = LayoutInflater.from(mContext).inflate(R.layout.theme3_purchase_iwall_dialog, null, false);
		
		Button moreBtn = (Button) dlgForm.findViewById(R.id.iwall_dialog_more_btn);
		moreBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPurchaseType == 0) {
					StatisticsUploader.logEvent("theme_coins_more", "");
				} else {
					StatisticsUploader.logEvent("sticker_coins_more", "");
				}
				// Passes the same commodity and purchase listener that the direct coin purchase
				// uses.
				TokenCoinApi.getInstance(MmsApp.getMmsApp()).openIntegralwall(mContext, 740, mCommodity, mPurchaseListener);
			}
		});
		
		mCoinsText1 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_dialog_coins1);
		mCoinsText2 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_dialog_coins2);
		mCoinsText3 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_dialog_coins3);
		mAdStars1 = (ImageView) dlgForm.findViewById(R.id.theme_purchase_start1);
		mAdStars2 = (ImageView) dlgForm.findViewById(R.id.theme_purchase_start2);
		mAdStars3 = (ImageView) dlgForm.findViewById(R.id.theme_purchase_start3);
		mAdView1 = dlgForm.findViewById(R.id.theme3_iwall_view_ad1);
		mAdView2 = dlgForm.findViewById(R.id.theme3_iwall_view_ad2);
		mAdView3 = dlgForm.findViewById(R.id.theme3_iwall_view_ad3);
		mAdImage1 = (KPNetworkImageView) dlgForm.findViewById(R.id.theme3_iwall_image_ad1);
		mAdImage2 = (KPNetworkImageView) dlgForm.findViewById(R.id.theme3_iwall_image_ad2);
		mAdImage3 = (KPNetworkImageView) dlgForm.findViewById(R.id.theme3_iwall_image_ad3);
		mAdTitle1 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_text_ad1);
		mAdTitle2 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_text_ad2);
		mAdTitle3 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_text_ad3);
		mAdButton1 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_btn_ad1);
		mAdButton2 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_btn_ad2);
		mAdButton3 = (TextView) dlgForm.findViewById(R.id.theme3_iwall_btn_ad3);
		mAdCoins1 = dlgForm.findViewById(R.id.theme3_iwall_coins_ad1);
		mAdCoins2 = dlgForm.findViewById(R.id.theme3_iwall_coins_ad2);
		mAdCoins3 = dlgForm.findViewById(R.id.theme3_iwall_coins_ad3);
		mAdContainer = dlgForm.findViewById(R.id.theme3_purchase_iwall_ad);
		// The ad block stays hidden until fillAdViews has data, so an empty or failed ad request
		// leaves only the tip and the more button.
		mAdContainer.setVisibility(View.GONE);
		mTipText = (TextView) dlgForm.findViewById(R.id.theme3_purchase_iwall_tip);
		mTipText.setText(mContext.getString(R.string.theme3_purchase_iwall_dialog_free_tip2, mCommodity.mPoints));  
		
		TokenCoinApi.getInstance(MmsApp.getMmsApp()).preloadAppAds((Activity) mContext, 740, new IAppAdsDataListener() {
			
			@Override
			public void onAppAdsDataChanged(List<AppAdDataBean> beanList) {
				// Each data change rechecks the balance, so coins earned while the dialog is open
				// can bring up the buy prompt, if isShowBuyDialogI also allows it.
				if (TokenCoinApi.getInstance(MmsApp.getMmsApp()).isIntegralEnough(mCommodity.mPoints)) { // 积分足够,购买商品
					if (TokenCoinApi.getInstance(MmsApp.getMmsApp()).isShowBuyDialogI()) {
						showIntegralBuyDialog();
					}
				}
				
				if (beanList != null && beanList.size() > 0) {
					// mAdList keeps a copy of the latest non-empty list; an empty update leaves
					// both it and the rows unchanged.
					mAdList.clear();
					mAdList.addAll(beanList);
					fillAdViews(beanList);
				}
			}
			
			@Override
			public void onAppAdsRequestSuccess(List<AppAdDataBean> arg0) {
				// Handled like a data change, but without the balance check.
				if (arg0 != null && arg0.size() > 0) {
					mAdList.clear();
					mAdList.addAll(arg0);
					fillAdViews(arg0);
				}
			}
			
			@Override
			public void onAppAdsRequestStart() {
				
			}
			
			@Override
			public void onAppAdsRequestFail(int arg0) {
				
			}
		});
		return dlgForm;
	}
	
	/**
	 * Only changes which statistics event names are logged.
	 */
	public void setPurchaseType(int type) {
		mPurchaseType = type;
	}
	
	/**
	 * The result arrives in the host activity's onActivityResult, which must forward it here; a
	 * second call replaces the stored listener.
	 */
	public void startSvip(Activity activity, ResultListener listener) {
		resultListener = listener;
		// 启动svip界面, answered in onActivityResult with request code 2001
		Intent intent = new Intent(activity, SubsPurchaseMainActivity.class);
		intent.putExtra(SubsPurchaseMainActivity.EXTRA_REQUEST_RESULT, true);
		activity.startActivityForResult(intent, 2001);
	}
	
	/**
	 * Any request code other than 2001, or null data, is ignored and the listener is not called; a
	 * missing extra counts as not VIP.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 购买svip(VIP,订阅),结果返回
		if (requestCode == 2001 && data != null) {
			boolean isVip = data.getBooleanExtra("svip_result", false);
			if (resultListener != null) {
				resultListener.onResult(isVip);
			}
		}
	}
	
	public interface ResultListener {
		void onResult(boolean isVip);
	}
	
	/**
	 * Serves a fixed list of prebuilt views; each view is also its own page key, which is why
	 * isViewFromObject compares identity.
	 */
	public class DialogPagerAdapter extends PagerAdapter {

		private List<View> mItemView;

		public DialogPagerAdapter(List<View> itemView) {
			mItemView = itemView;
		}

		@Override
		public int getCount() {
			return mItemView.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mItemView.get(position));
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the prebuilt view at child index 0 and returns that same view as the page key.
			container.addView(mItemView.get(position), 0);
			return mItemView.get(position);
		}
	}
}
