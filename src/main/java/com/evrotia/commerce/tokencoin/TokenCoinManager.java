/*
 * Acts as the process-wide singleton behind TokenCoinApi. Its first init creates the database
 * helper, product config, account manager, integral-wall manager and operation request manager; a
 * later init only refreshes the product config. Afterwards each call is routed to AccountManager,
 * IntegralwallManager or ProductConfigManager. State kept here is the init flag, a lazily built
 * price handler and the last buy-user flag, which openIntegralwall applies again. Buy-user tagging
 * is off until setIsRequireBuyUserTag(true). After that, a user marked non-buy has their server
 * user tags checked for "C2", which may turn them into a buy user.
 */
package com.evrotia.commerce.tokencoin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gau.http.adapter.HttpAdapter;
import com.jb.ga0.commerce.util.LogUtils;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdUserTagInfoBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.tokencoin.account.AccountInfo;
import com.evrotia.commerce.tokencoin.account.AccountManager;
import com.evrotia.commerce.tokencoin.account.PurchasedCommodityHttpRequest;
import com.evrotia.commerce.tokencoin.database.TokenCoinDbHelpler;
import com.evrotia.commerce.tokencoin.databean.AppAdDataBean;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.http.TokenCoinOperHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.AppAdsDataManager;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;
import com.evrotia.commerce.tokencoin.integralwall.main.IntegralwallActivity;
import com.evrotia.commerce.tokencoin.manager.HttpAdapterProvider;
import com.evrotia.commerce.tokencoin.manager.ProductConfigManager;
import com.evrotia.commerce.tokencoin.manager.ProductInfo;
import com.evrotia.commerce.tokencoin.manager.TokenCoinOperRequestManager;

import java.util.Iterator;
import java.util.List;

/**
 * token币功能管理类
 */
public class TokenCoinManager {

	/**
	 * Created lazily by getInstance, which does no locking.
	 */
	private static TokenCoinManager sInstance;
	private static final String LOG_TAG = "tokencoin";
	private Context mContext;
	/**
	 * Becomes true at the start of the first init and is never reset.
	 */
	private boolean mIsInited;
	/**
	 * Built on the first queryServicePrice call and reused for every later query.
	 */
	ServicePriceHttpHandler mServiceIntegralHttpHandler;

	// 是否是购买用户 true 是 默认为false非买量用户
	private boolean mIsBuyUsers;

	// 买量用户的标签
	private final String mBuy_users_tag = "C2";

	private TokenCoinManager(Context context) {

		mContext = context.getApplicationContext();
	}

	/**
	 * 获取token币管理类实例
	 * @param context
	 * Context实例
	 * @return
	 * token币管理类实例
	 */
	public static TokenCoinManager getInstance(Context context) {

		// Only the first caller's context is used; later ones are ignored.
		if (sInstance == null) {
			sInstance = new TokenCoinManager(context);
		}
		return sInstance;
	}

	/**
	 * 设置debug模式
	 */
	public void setDebugMode() {

		// Sets a static flag for the whole process; nothing here sets it back to false.
		LogUtils.sIsLog = true;
	}

	/**
	 * 功能是否已初始化
	 * @return
	 * 是否已初始化，true表示已初始化，false表示未进行初始化
	 */
	public boolean isInited() {
		return mIsInited;
	}

	/**
	 * Token币功能管理类初始化函数（一定要首先调用）
	 * @param productType
	 * 产品类型
	 * @param googleAdId
	 * 当前手机的Google Advertising ID
	 */
	public void init(ProductInfo.ProductType productType, String googleAdId) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::init-->productType:" + productType + ", googleAdId:" + googleAdId);
		}
		// A repeated init refreshes only the product type and googleAdId; the database and
		// managers are not created again.
		if (mIsInited) {
			// 已初始化过，只更新产品配置
			ProductConfigManager.getInstance().init(mContext, productType, googleAdId);
		} else {
			mIsInited = true;
			// 初始化相关数据库
			TokenCoinDbHelpler.getInstance(mContext);
			
			// 设置产品类型和googleAdId
			ProductConfigManager.getInstance().init(mContext, productType, googleAdId);
			
			// token币、积分墙等相关接口初始化
			AccountManager.getInstance(mContext).init();
			// Called only so the integral-wall manager gets created.
			IntegralwallManager.getInstance(mContext);
			// The operation handler uses the token-coin HTTP adapter, while price and purchase
			// queries use the default adapter.
			TokenCoinOperRequestManager.getInstance().init(mContext, new TokenCoinOperHttpHandler(mContext,
					HttpAdapterProvider.getTokenCoinOperHttpAdapter(mContext)));
		}
	}

	/**
	 * 设置Google Advertising ID
	 * @param googleAdId
	 * Google Advertising ID
	 */
	public void setGoogleAdId(String googleAdId) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::setGoogleAdId-->googleAdId:" + googleAdId);
		}
		ProductConfigManager.getInstance().setGoogleAdId(googleAdId);
	}

	/**
	 * 设置是否显示谷歌playStore浮动窗口
	 * @param isShowGPFloatWindow
	 * 是否显示谷歌playStore浮动窗口
	 */
	public void setIsShowGPFloatWindow(boolean isShowGPFloatWindow) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::setIsShowGPFloatWindow-->isShowGPFloatWindow:" + isShowGPFloatWindow);
		}
		ProductConfigManager.getInstance().setIsShowGPFloatWindow(isShowGPFloatWindow);
	}

	/**
	 * 功能是否可用
	 * @return
	 * token币功能是否可用
	 */
	public boolean isAvailable() {

		// Availability is decided only by AccountManager.
		return AccountManager.getInstance(mContext).isAvaliable();
	}

	/**
	 * 获取当前账号的gmail
	 * @return
	 * gmail
	 */
	public String getAccountGmail() {
		// Reads the gmail of the current in-memory AccountInfo.
		return AccountManager.getInstance(mContext).getAccountInfo().getGmail();
	}

	/**
	 * 切换账号
	 * @param gmail
	 * gmail
	 */
	public void switchAccount(String gmail) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::switchAccount-->gmail:" + gmail);
		}
		// Passes true and no listener to switchGmail.
		AccountManager.getInstance(mContext).switchGmail(gmail, true, null);
	}

	/**
	 * 通过服务器请求，查询服务价格
	 * 
	 * @param serviceIds
	 *            需要查询价格的服务id
	 * @param adPosIds
	 *            各服务id对应的广告位id
	 * @param listener
	 *            请求服务价格监听器
	 */
	public void queryServicePrice(int[] serviceIds, int[] adPosIds,
			ServicePriceHttpHandler.IServicePriceQueryListener listener) {

		// The same check as TokenCoinApi, because this class can also be called directly.
		if (serviceIds == null || adPosIds == null || serviceIds.length != adPosIds.length) {
			throw new IllegalArgumentException("serviceIds和adPosIds不能为null， 且长度必须一致！");
		} else {
			if (LogUtils.sIsLog) {
				int length = serviceIds.length;
				String serviceIdsStr = "";
				for (int i = 0; i < length; i++) {
					serviceIdsStr += serviceIds[i] + ", ";
				}
				length = adPosIds.length;
				String adPosIdsStr = "";
				for (int i = 0; i < length; i++) {
					adPosIdsStr += adPosIds[i] + ", ";
				}
				LogUtils.i(LOG_TAG, String.format("TokenCoinManager::queryServicePrice-->serviceIds:[%s], adPosIds:[%s]", serviceIdsStr, adPosIdsStr));
			}
			// 服务id和其对应的广告位id
			if (mServiceIntegralHttpHandler == null) {
				mServiceIntegralHttpHandler = new ServicePriceHttpHandler(mContext, HttpAdapterProvider.getDefaultHttpAdapter(mContext));
			}
			mServiceIntegralHttpHandler.query(serviceIds, adPosIds, listener);
		}
	}

	/**
	 * 批量请求服务器，查询指定商品是否已经购买
	 * @param activity
	 * Activity实例
	 * @param commodityIdList
	 * 商品id List
	 * @param requireLogin
	 * 是否需要登录
	 * @param purchasedRequestListener
	 * 请求商品是否购买回调监听器
	 */
	public void queryCommoditysIsPuchased(final Activity activity,
			final List commodityIdList, final boolean requireLogin,
			final PurchasedCommodityHttpRequest.IPurchasedCommodityRequestListener purchasedRequestListener) {

		if (LogUtils.sIsLog) {
			String commodityIds = "";
			for (Iterator iterator = commodityIdList.iterator(); iterator.hasNext();) {
				String commodityId = (String) iterator.next();
				commodityIds += commodityId + ", ";
			}
			LogUtils.i(LOG_TAG, String.format("TokenCoinManager::requestPurchasedCommoditys-->commodityIdList:[%s]", commodityIds));
		}
		
		// 登录帐号后再请求
		AccountManager.getInstance(mContext).login(!requireLogin, activity, true, new AccountManager.ILoginListener() {

			@Override
			public void onLoginSuccess(AccountInfo accountInfo) {

				// The account id is read again from AccountManager, not from the accountInfo
				// argument.
				final String accountId = AccountManager.getInstance(mContext).getAccountInfo().getAccountId();
				HttpAdapter httpAdapter = HttpAdapterProvider.getDefaultHttpAdapter(mContext);
				// The result reaches purchasedRequestListener through
				// PurchasedCommodityHttpRequest; this method itself returns nothing.
				PurchasedCommodityHttpRequest.queryCommoditysIsPuchased(mContext, accountId, commodityIdList, httpAdapter, purchasedRequestListener);
			}

			@Override
			public void onLoginFail() {

				// A null listener is tolerated on failure; the success path passes it on
				// unchecked.
				if (purchasedRequestListener != null) {
					purchasedRequestListener.onPurchasedCommodityReqFail();
				}
			}
		});
	}

	/**
	 * 获取用户积分数
	 * @return
	 * 返回用户积分数
	 */
	public int getUserIntegral() {

		// The cached integral of the current account; no server call is made.
		return AccountManager.getInstance(mContext).getAccountInfo().getIntegral();
	}

	/**
	 * 直接调用积分购买商品的方法
	 * @param commodityInfo
	 * 商品信息对象
	 * @param purchaseListener
	 * 商品购买监听器
	 */
	public void purchaseCommodityI(CommodityInfo commodityInfo, IntegralwallManager.IIntegralPurchaseListener purchaseListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::purchaseCommodityI-->" + commodityInfo.toString());
		}
		// Buys straight through IntegralwallManager without opening the integral-wall screen.
		IntegralwallManager.getInstance(mContext).purchaseCommodity(commodityInfo, purchaseListener);
	}

	/**
	 * 跳转到积分商城
	 * @param context
	 * Context实例
	 * @param advPosid
	 * 积分墙广告位id
	 * @param commodityInfo
	 * 需要购买的商品信息
	 * @param purchaseListener
	 * 商品购买监听器
	 */
	public void openIntegralwall(Context context, int advPosid,
			CommodityInfo commodityInfo, IntegralwallManager.IIntegralPurchaseListener purchaseListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::openIntegralwall-->advPosid:" + advPosid
					+ ", commodityInfo:"
					+ (commodityInfo == null ? "null" : commodityInfo.toString()));
		}
		IntegralwallManager integralwallManager = IntegralwallManager.getInstance(mContext);
		// 每次调用openIntegralwall方法， 都需要重置下商品信息和监听器
		integralwallManager.setCommodityInfo(commodityInfo);
		integralwallManager.setPurchaseListener(purchaseListener);
		// Applies the last buy-user flag again. If tagging is required and that flag is false,
		// each open sends a fresh user-tag request.
		setBuyUsersTag(mIsBuyUsers);
		// 设置打开积分墙的广告位id
		ProductConfigManager.getInstance().getProduct().setAdvPosId(mContext, advPosid);
		Intent intent = new Intent(context, IntegralwallActivity.class);
		// The action is the package name plus a suffix: package "a.b" gives
		// "a.b.tokencoin.integralwall".
		intent.setAction(context.getPackageName() + ".tokencoin.integralwall");
		context.startActivity(intent);
	}

	/**
	 * 预加载功能推广(首页)数据
	 * @param activity
	 * Activity实例
	 * @param advPosId
	 * 功能推荐位广告位id
	 * @param preLoadListener
	 * 预加载回调监听器
	 */
	public void preloadAppAds(Activity activity, int advPosId, AppAdsDataManager.IAppAdsDataListener preLoadListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::loadAppAds-->advPosId:" + advPosId);
		}
		// Set before preloading, in the same slot openIntegralwall uses.
		ProductConfigManager.getInstance().getProduct().setAdvPosId(mContext, advPosId);
		IntegralwallManager.getInstance(mContext).preloadAppAdsData(activity, preLoadListener);
	}

	/**
	 * 移除功能推广数据监听器
	 * @param listener
	 * 功能推广数据监听器
	 */
	public void removeAppAdsListener(AppAdsDataManager.IAppAdsDataListener listener) {

		IntegralwallManager.getInstance(mContext).removeAppAdsListener(listener);
	}

	/**
	 * 功能推广数据点击回调函数
	 * @param context
	 * Context实例
	 * @param appAdData
	 * 功能推广数据
	 */
	public void onAppAdClicked(Context context, AppAdDataBean appAdData) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::onAppAdClicked-->" + appAdData.toString());
		}
		IntegralwallManager.getInstance(mContext).onAppAdClicked(context, appAdData);
	}

	/**
	 * 是否积分不够时，显示积分商城对话框
	 * @return
	 * 是否显示购买对话框
	 */
	public boolean isShowBuyDialogI() {

		return IntegralwallManager.getInstance(mContext).isShowBuyDialog();
	}

	/**
	 * 设置是否要区分买量非买量 true 为区分 false 为不区分
	 * 
	 * @param mIsRequireUsersTag
	 */
	public void setIsRequireBuyUserTag(boolean mIsRequireUsersTag) {
		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::setIsRequireBuyUserTag-->isRequireUserTag: " + mIsRequireUsersTag);
		}
		// Written straight into the product's public field; nothing is saved to preferences.
		ProductConfigManager.getInstance().getProduct().mIsRequireUsersTag = mIsRequireUsersTag;
	}

	/**
	 * 设置是否买量用户（true 买量用户 false 非买量用户，非买量用户时再根据C2这个tag来判断）
	 * 
	 * @param isBuyUsers
	 */
	public void setBuyUsersTag(boolean isBuyUsers) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinManager::setBuyUsersTag-->isBuyUsers: " + isBuyUsers);
		}
		// When tagging is not required, the call only logs: neither mIsBuyUsers nor the product's
		// tag changes.
		if (!ProductConfigManager.getInstance().getProduct().mIsRequireUsersTag) {
			LogUtils.d("不区分买量非买量");

		} else {
			LogUtils.d("setBuyUsersTag -->isBuyUsers = " + isBuyUsers);

			// The value is kept both here and on the product.
			mIsBuyUsers = isBuyUsers;
			ProductConfigManager.getInstance().getProduct().setBuyUsersTag(isBuyUsers);

			// Only a non-buy user triggers the asynchronous tag request; a buy user is final at
			// once.
			if (!isBuyUsers) {
				int statisticsProductId = ProductConfigManager.getInstance().getProduct()
						.mStatisticsProductId;
				// Tags are requested with the product's statistics id, and the answer arrives
				// later through this listener.
				AdSdkApi.requestUserTags(mContext, true, statisticsProductId, new AdSdkManager.IAdvertUserTagResultListener() {

					@Override
					public void onAdRequestSuccess(AdUserTagInfoBean userTagInfo) {
						// Tags ["C1", "C2"] make the user a buy user; tags without "C2" set false.
						if (userTagInfo.getUserTags().contains(mBuy_users_tag)) {
							LogUtils.d("onAdRequestSuccess -->isBuyUsers = true");
							ProductConfigManager.getInstance().getProduct().setBuyUsersTag(true);
						} else {
							LogUtils.d("onAdRequestSuccess -->isBuyUsers = false");
							ProductConfigManager.getInstance().getProduct().setBuyUsersTag(false);
						}
					}

					@Override
					public void onAdRequestFail(int resultCode) {
						LogUtils.d("onAdRequestFail -->isBuyUsers = " + isBuyUsers);
						// This branch runs only when isBuyUsers is false, so a failed request
						// leaves the product tag false.
						ProductConfigManager.getInstance().getProduct().setBuyUsersTag(isBuyUsers);
					}
				});
			}
		}
	}
}
