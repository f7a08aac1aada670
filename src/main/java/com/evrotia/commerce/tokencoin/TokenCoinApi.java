/*
 * Serves as the public entry point for the token-coin feature: it checks arguments and writes a
 * log line when LogUtils.sIsLog is on. It forwards calls to the TokenCoinManager singleton, or to
 * AccountManager for account listeners. Its static methods read flags and the account gmail
 * straight from the encrypted shared preferences, so they can be called without an instance and
 * from other processes. init must run before the other instance methods, and it also saves the
 * product type and googleAdId to those preferences. onAppAdsShown is the one method that builds
 * its result here: it joins the ad mapids into one statistics record.
 */
package com.evrotia.commerce.tokencoin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.jb.ga0.commerce.util.AppUtils;
import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.encrypt.CryptPreferencesManager;
import com.evrotia.commerce.tokencoin.account.AccountManager;
import com.evrotia.commerce.tokencoin.account.PurchasedCommodityHttpRequest;
import com.evrotia.commerce.tokencoin.databean.AppAdDataBean;
import com.evrotia.commerce.tokencoin.databean.CommodityInfo;
import com.evrotia.commerce.tokencoin.http.ServicePriceHttpHandler;
import com.evrotia.commerce.tokencoin.integralwall.AppAdsDataManager;
import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;
import com.evrotia.commerce.tokencoin.manager.ProductInfo;
import com.evrotia.commerce.tokencoin.manager.SharePreferenceManager;
import com.evrotia.commerce.tokencoin.util.TokenCoinStatistics;

import java.util.Iterator;
import java.util.List;

/**
 * token币接口类
 */
public class TokenCoinApi {

	/**
	 * volatile is needed by the double-checked locking in getInstance, so a thread that skips the
	 * lock never sees a half-built instance.
	 */
	private static volatile TokenCoinApi sInstance;
	private static final String LOG_TAG = "tokencoin";
	/**
	 * Holds the application context rather than the caller's, so the singleton does not keep an
	 * Activity alive.
	 */
	private Context mContext;

	private TokenCoinApi(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 获取token币接口实例
	 * @param context
	 * Context实例
	 * @return
	 * 返回接口实例
	 */
	public static TokenCoinApi getInstance(Context context) {
		// The first check skips the lock once the instance exists, and the second check inside the
		// lock stops two racing threads from both creating one. The context passed on later calls
		// is ignored.
		if (sInstance == null) {
			synchronized (TokenCoinApi.class) {
				if (sInstance == null) {
					sInstance = new TokenCoinApi(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * 设置debug模式
	 */
	public void setDebugMode() {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::setDebugMode-->");
		}
		// The manager sets the static LogUtils.sIsLog to true, which switches on every logging
		// branch in both classes for the whole process.
		TokenCoinManager.getInstance(mContext).setDebugMode();
	}

	/**
	 * 功能是否可用
	 * @param context
	 * Context实例
	 * @return
	 * 是否可用（api level>=14的手机才可用）
	 */
	public static boolean isAvailable(Context context) {
		// Devices below API level 14 return false before the manager singleton is ever created.
		if (Build.VERSION.SDK_INT < 14) {
			return false;
		}
		// On supported devices, availability is decided only by AccountManager.isAvaliable,
		// reached through the manager.
		return TokenCoinManager.getInstance(context).isAvailable();
	}

	/**
	 * 是否需要在Application的onCreate方法中进行Token币接口初始化
	 * @param context
	 * Context实例
	 * @return
	 * 是否需要。 true，表示需要在Application的onCreate方法中，调用init方法进行token币接口初始化
	 */
	public static boolean isRequireInitAtApplicationOnCreate(Context context) {
		// Stays false whenever the feature is unavailable, so the preference is read only on
		// available devices.
		boolean isRequire = false;
		if (!isAvailable(context)) {
			if (LogUtils.sIsLog) {
				LogUtils.i(LOG_TAG, "TokenCoinApi::isRequireInitAtApplicationOnCreate-->return:" + isRequire + ", reason:no gmail!");
			}
		} else {
			SharePreferenceManager prefManager = SharePreferenceManager.getInstance(context.getApplicationContext());
			CryptPreferencesManager cryptPreferencesManager = prefManager.getPreferencesManager();
			// A missing "require_init_on_create" key reads as false.
			isRequire = cryptPreferencesManager.getBoolean("require_init_on_create", false);
			if (LogUtils.sIsLog) {
				LogUtils.i(LOG_TAG, "TokenCoinApi::isRequireInitAtApplicationOnCreate-->return:" + isRequire);
			}
		}
		return isRequire;
	}
	
	/**
	 * Token币接口初始化函数（一定要首先调用）
	 * @param productType
	 * 产品类型
	 * @param googleAdId
	 * 当前手机的Google Advertising ID
	 */
	public void init(ProductInfo.ProductType productType, String googleAdId) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::init-->productType:" + productType + ", googleAdId:" + googleAdId + ", process:" + AppUtils.getCurrProcessName(mContext));
		}
		// A null product type is rejected before the manager or the preferences are touched,
		// although the log line above has already printed it.
		if (productType == null) {
			throw new IllegalArgumentException("productType参数不能为null!!!");
		}
		// 初始化token币管理器
		TokenCoinManager.getInstance(mContext).init(productType, googleAdId);
		
		// 记录初始化时的产品类型和googleAdId
		SharePreferenceManager prefManager = SharePreferenceManager.getInstance(mContext);
		CryptPreferencesManager cryptPreferencesManager = prefManager.getPreferencesManager();
		// Stores the enum's int value from getValue(), not its name, so readers must map the
		// number back to a ProductType.
		cryptPreferencesManager.putInt("product_type", productType.getValue());
		cryptPreferencesManager.putString("google_ad_id", googleAdId);
		// One commit writes both values together.
		cryptPreferencesManager.commit();
	}

	/**
	 * 设置Google Advertising ID
	 * @param googleAdId
	 * Google Advertising ID
	 */
	public void setGoogleAdId(String googleAdId) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::setGoogleAdId-->googleAdId:" + googleAdId);
		}
		// Only the in-memory product config changes; the googleAdId saved by init stays as it was.
		TokenCoinManager.getInstance(mContext).setGoogleAdId(googleAdId);
	}

	/**
	 * 设置是否显示谷歌playStore浮动窗口
	 * @param isShowGPFloatWindow
	 * 是否显示谷歌playStore浮动窗口
	 */
	public void setIsShowGPFloatWindow(boolean isShowGPFloatWindow) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::setIsShowGPFloatWindow-->isShowGPFloatWindow:" + isShowGPFloatWindow);
		}
		TokenCoinManager.getInstance(mContext).setIsShowGPFloatWindow(isShowGPFloatWindow);
	}

	/**
	 * 获取当前账号的gmail
	 * @return
	 * gmail
	 */
	public String getAccountGmail() {

		// Read from the in-memory AccountInfo held by AccountManager in this process.
		return TokenCoinManager.getInstance(mContext).getAccountGmail();
	}
	
	/**
	 * 获取当前账号的gmail（从共享配置中读取，可用于其他进程）
	 * @param context
	 * Context实例
	 * @return
	 * gmail
	 */
	public static String getAccountGmailForMutiProcess(Context context) {
		
		SharePreferenceManager prefManager = SharePreferenceManager.getInstance(context);
		CryptPreferencesManager cryptPreferencesManager = prefManager.getPreferencesManager();
		// Reads the encrypted preference directly, so no instance or init is needed. Returns null
		// when the key has not been written.
		String accountGmail = cryptPreferencesManager.getString("INTEGRALWALL_USER_GMAIL", null);
		
		return accountGmail;
	}

	/**
	 * 切换账号
	 * @param gmail
	 * gmail
	 */
	public void switchAccount(String gmail) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::switchAccount-->gmail:" + gmail);
		}
		// The manager calls AccountManager.switchGmail with no completion listener, so callers
		// learn of the change only through an account-info listener.
		TokenCoinManager.getInstance(mContext).switchAccount(gmail);
	}

	/**
	 * 设置帐号变更监听器
	 * @param accountInfoListener
	 * 帐号相关信息监听器对象
	 */
	public void addAccountInfoListener(AccountManager.IAccountInfoListener accountInfoListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::addAccountInfoListener-->listener:" + accountInfoListener);
		}
		// Listeners are registered on AccountManager directly, not through TokenCoinManager.
		// Removal needs the same listener object.
		AccountManager.getInstance(mContext).addListener(accountInfoListener);
	}

	/**
	 * 移除帐号变更监听器
	 * @param accountInfoListener
	 * 帐号相关信息监听器对象
	 */
	public void removeAccountInfoListener(AccountManager.IAccountInfoListener accountInfoListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::removeAccountInfoListener-->listener:" + accountInfoListener);
		}
		AccountManager.getInstance(mContext).removeListener(accountInfoListener);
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
	public void queryServicePrice(int[] serviceIds, int[] adPosIds, ServicePriceHttpHandler.IServicePriceQueryListener listener) {

		// serviceIds[i] is paired with adPosIds[i], so the two arrays must match in length. For
		// example, {3, 7} with {101, 102} is accepted and logs "3, 7, " and "101, 102, ", but {3}
		// with {101, 102} throws.
		if (serviceIds == null || adPosIds == null || serviceIds.length != adPosIds.length) {
			throw new IllegalArgumentException("serviceIds和adPosIds不能为null， 且长度必须一致！");
		} else {
			if (LogUtils.sIsLog) {
				int length = serviceIds.length;
				String serviceIdsStr = "";
				for (int i = 0; i < length; i ++) {
					serviceIdsStr += serviceIds[i] + ", ";
				}
				length = adPosIds.length;
				String adPosIdsStr = "";
				for (int i = 0; i < length; i ++) {
					adPosIdsStr += adPosIds[i] + ", ";
				}
				LogUtils.i(LOG_TAG, String.format("TokenCoinApi::queryServicePrice-->serviceIds:[%s], adPosIds:[%s]", serviceIdsStr, adPosIdsStr));
			}
			// 服务id和其对应的广告位id
			TokenCoinManager.getInstance(mContext).queryServicePrice(serviceIds, adPosIds, listener);
		}
	}

	/**
	 * 批量请求服务器，查询指定商品是否已经购买
	 * @param activity
	 * Activity实例
	 * @param commodityIdList
	 * 需要查询的商品id列表（不能为null）
	 * @param requireLogin
	 * 是否需要登录
	 * @param listener
	 * 请求已购买商品回调监听器
	 */
	public void queryCommoditysIsPuchased(Activity activity, List commodityIdList, boolean requireLogin, PurchasedCommodityHttpRequest.IPurchasedCommodityRequestListener listener) {

		// While logging is on, every element is cast to String, so the raw list must hold only
		// strings; the list is also dereferenced here.
		if (LogUtils.sIsLog) {
			String commodityIds = "";
			for (Iterator iterator = commodityIdList.iterator(); iterator.hasNext();) {
				String commodityId = (String) iterator.next();
				commodityIds += commodityId + ", ";
			}
			LogUtils.i(LOG_TAG, String.format("TokenCoinApi::requestPurchasedCommoditys-->commodityIdList:[%s]", commodityIds));
		}
		// The manager logs in first and sends the purchase query only after login succeeds.
		TokenCoinManager.getInstance(mContext).queryCommoditysIsPuchased(activity, commodityIdList, requireLogin, listener);
	}

	/**
	 * 获取用户积分数
	 * @return
	 * 返回用户积分数
	 */
	public int getUserIntegral() {

		// Returns the integral cached in the current AccountInfo; no server request is made.
		return TokenCoinManager.getInstance(mContext).getUserIntegral();
	}

	/**
	 * 判断用户积分数是否足够
	 * @param commodityIntegral
	 * 需要购买的积分数
	 * @return
	 * 返回用户积分数是否足够
	 */
	public boolean isIntegralEnough(int commodityIntegral) {

		int userIntegral = getUserIntegral();
		// Equal amounts count as enough: a user with 50 buying a 50-point item gets true.
		return userIntegral >= commodityIntegral;
	}

	/**
	 * 直接调用积分购买商品的方法
	 * @param commodityInfo
	 * 商品信息对象（不能为null，且必须有效）
	 * @param purchaseListener
	 * 商品购买监听器
	 */
	public void purchaseCommodityI(CommodityInfo commodityInfo, IntegralwallManager.IIntegralPurchaseListener purchaseListener) {

		// Null or invalid commodities are rejected here, before any purchase starts.
		if (commodityInfo == null || !commodityInfo.isValid()) {
			throw new IllegalArgumentException("commodityInfo不能为空，且应有效！");
		} else {
			if (LogUtils.sIsLog) {
				LogUtils.i(LOG_TAG, "TokenCoinApi::purchaseCommodityI-->" + commodityInfo.toString());
			}
		}
		
		// 购买商品
		TokenCoinManager.getInstance(mContext).purchaseCommodityI(commodityInfo, purchaseListener);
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
	public void openIntegralwall(Context context, int advPosid, CommodityInfo commodityInfo, IntegralwallManager.IIntegralPurchaseListener purchaseListener) {

		if (LogUtils.sIsLog) {
			// commodityInfo may be null here; the log prints "null" instead of calling toString.
			LogUtils.i(LOG_TAG, "TokenCoinApi::openIntegralwall-->advPosid:" + advPosid + ", commodityInfo:" + (commodityInfo == null ? "null" : commodityInfo.toString()));
		}
		// The caller's context, not mContext, is the one used to start IntegralwallActivity.
		TokenCoinManager.getInstance(mContext).openIntegralwall(context, advPosid, commodityInfo, purchaseListener);
	}
	
	/**
	 * 预加载功能推广(首页)数据
	 * @param activity
	 * Activity实例
	 * @param advPosId
	 * 功能推荐位广告位id
	 * @param preloadListener
	 * 预加载回调监听器
	 */
	public void preloadAppAds(Activity activity, int advPosId, AppAdsDataManager.IAppAdsDataListener preloadListener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::loadAppAds-->advPosId:" + advPosId);
		}
		// The manager first stores advPosId in the product config, the same slot that
		// openIntegralwall writes, and then starts the preload.
		TokenCoinManager.getInstance(mContext).preloadAppAds(activity, advPosId, preloadListener);
	}

	/**
	 * 移除功能推广数据监听器
	 * @param listener
	 * 功能推广数据监听器
	 */
	public void removeAppAdsListener(AppAdsDataManager.IAppAdsDataListener listener) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::removeAppAdsListener-->listener:" + listener);
		}
		TokenCoinManager.getInstance(mContext).removeAppAdsListener(listener);
	}

	/**
	 * 功能推广数据展示回调函数
	 * @param context
	 * Context实例
	 * @param appAdDatas
	 * 需要展示的功能推广数据
	 */
	public void onAppAdsShown(Context context, List appAdDatas) {

		// A null or empty list records no statistic.
		if(appAdDatas != null && appAdDatas.size() > 0){
			String mapids = "";
			AppAdDataBean tempData = null;
			for(Iterator iter = appAdDatas.iterator(); iter.hasNext();){
				tempData = (AppAdDataBean) iter.next();
				// Joins the mapids with "#": beans with mapids 11, 12 and 13 give "11#12#13".
				if(mapids.equals("")){
					mapids += tempData.getMapid();
				}else{
					mapids += "#" + tempData.getMapid();
				}
			}
			if(!TextUtils.isEmpty(mapids)){
				// The whole batch is reported under the first bean's advPosid, turned into a
				// string by concatenation.
				TokenCoinStatistics.showAppAds(context, mapids, ((AppAdDataBean)appAdDatas.get(0)).getAdvPosid()+"");
			}
		}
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
			// appAdData is dereferenced for the log while logging is on.
			LogUtils.i(LOG_TAG, "TokenCoinApi::onAppAdClicked-->" + appAdData.toString());
		}
		TokenCoinManager.getInstance(mContext).onAppAdClicked(context, appAdData);
	}

	/**
	 * 是否积分不够时，显示积分商城对话框
	 * @return
	 * 是否显示购买对话框
	 */
	public boolean isShowBuyDialogI() {

		// The answer comes from IntegralwallManager.isShowBuyDialog.
		return TokenCoinManager.getInstance(mContext).isShowBuyDialogI();
	}

	/**
	 * 设置是否要区分买量非买量 true 为区分 false 为不区分
	 * 
	 * @param isRequireUserTag
	 */
	public void setIsRequireBuyUserTag(boolean isRequireUserTag) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::setIsRequireBuyUserTag-->isRequireUserTag: " + isRequireUserTag);
		}
		// This flag must be true before setBuyUsersTag has any effect.
		TokenCoinManager.getInstance(mContext).setIsRequireBuyUserTag(isRequireUserTag);
	}

	/**
	 * 设置是否买量用户（true 买量用户 false 非买量用户，非买量用户时再根据C2这个tag来判断）
	 * 
	 * @param isBuyUsers
	 */
	public void setBuyUsersTag(boolean isBuyUsers) {

		if (LogUtils.sIsLog) {
			LogUtils.i(LOG_TAG, "TokenCoinApi::setBuyUsersTag-->isBuyUsers: " + isBuyUsers);
		}
		// The manager ignores this call unless setIsRequireBuyUserTag(true) was made first. When
		// it is false, it also asks the ad SDK for user tags.
		TokenCoinManager.getInstance(mContext).setBuyUsersTag(isBuyUsers);
	}
}
