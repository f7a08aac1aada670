/*
 * Loads one interstitial ad through an ad SDK and caps how often it is shown per day. tryLoad
 * reads today's shown count from shared preferences and creates a Handler on the calling thread. A
 * worker thread then checks the subscription and network and posts an id string back, and the
 * handler initialises the SDK with it and requests the ad. Before loading, the SDK asks
 * controlInterceptor, which compares the count with the frequency it reports. loadListener keeps
 * the result as an InterstitialAd or a NativeAd for callers to show, recordShown counts each
 * display, and release drops the ad.
 */
package com.nordelor.coolsms.ui;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.store.AdListenerProxy;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.facebook.ads.NativeAd;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.google.android.gms.ads.InterstitialAd;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 包装发件箱的插屏广告
 */
public class MessageInterstitialAd {
	private static MessageInterstitialAd instance;
	private static Object LOCK = new Object();

	private Context context;
	private InterstitialAd interstitialAd;  // admob广告
	private NativeAd nativeAd;		// facebook广告

	private Handler handler;
	private SharedPreferences prefs;
	private boolean enabled = true;		// 记录是否可以请求并展示广告
	
	private BaseModuleDataItemBean moduleDataItem; //广告数据类
	private SdkAdSourceAdWrapper adWrapper; // 广告实体管理类
	private int shownCount = 0; 		// 记录今天广告显示的次数
	/**
	 * Zero means not yet known: loadCounters then reads the stored value, and isLoadAd later
	 * overwrites it with the SDK's.
	 */
	private int frequencyLimit = 0; 	// 广告展示频率控制
	
	private boolean adLoaded = false; 	// 表示当前是否成功加载了可展示的广告
	
	private final String logTag = "ComposeMessageInterstitialAd";
	
	
	/**
	* 广告加载监听器
	*/
	private AdSdkManager.ILoadAdvertDataListener loadListener = new AdSdkManager.ILoadAdvertDataListener() {
		@Override
		public void onAdInfoFinish(boolean absoluteSuccess, AdModuleInfoBean adModuleInfoBean) {
			try {
				if (adModuleInfoBean != null && adModuleInfoBean.getAdType() == 2) {
					SdkAdSourceAdInfoBean sdkAdSourceAdInfoBean = adModuleInfoBean.getSdkAdSourceAdInfoBean();
					moduleDataItem = adModuleInfoBean.getModuleDataItemBean();
					if (sdkAdSourceAdInfoBean != null) {
						// Only the first wrapper is used; an empty list throws, and the catch
						// below swallows it, leaving the ad fields as they were.
						SdkAdSourceAdWrapper sdkAdSourceAdWrapper = sdkAdSourceAdInfoBean.getAdViewList().get(0);
						adWrapper = sdkAdSourceAdWrapper;
						Object adObject = adWrapper.getAdObject();
						// Set as soon as a wrapper is found, whichever of the two types its object
						// turns out to be.
						adLoaded = true;
						if (adObject instanceof InterstitialAd) {
							interstitialAd = (InterstitialAd) adObject;
						
							// 统计广告加载成功
							StatisticsUploader.logEvent("compose_message_admod_load", "6");
							if (Loger.isD()) {
								Loger.w(logTag, "加载admod广告成功");
							}
						} else if (adObject instanceof NativeAd) {
							nativeAd = (NativeAd) adObject;
						
							// 统计广告加载成功
							StatisticsUploader.logEvent("compose_message_fb_load", "6");
							if (Loger.isD()) {
								Loger.w(logTag, "加载FB广告成功");
							}
						}
					}
				}
			} catch (Throwable t) {
			}
		}

		@Override
		public void onAdFail(int errorCode) {
			if (Loger.isD()) {
				Loger.w(logTag, "加载广告失败");
			}
		}

		@Override
		public void onAdShowed(Object arg0) {
			
		}

		@Override
		public void onAdClicked(Object arg0) {
			// Click statistics use the module data and wrapper from the most recent successful
			// load.
			AdSdkApi.sdkAdClickStatistic(context, moduleDataItem, adWrapper, null);
			StatisticsUploader.logEvent("compose_message_ad_onclick", "6");
		}

		@Override
		public void onAdClosed(Object arg0) {
		}

		@Override
		public void onAdImageFinish(AdModuleInfoBean arg0) {
		}
	};
	
	/**
	 * 广告加载扩展控制器
	 */
	private AdSdkManager.IAdControlInterceptor controlInterceptor = new AdSdkManager.IAdControlInterceptor() {

		@Override
		public boolean isLoadAd(BaseModuleDataItemBean moduleDataItem) {
			boolean result = true;
			
			// 取广告频次控制值
			frequencyLimit = moduleDataItem.getAdFrequency();
			// The SDK's frequency is saved so that the next loadCounters starts from it instead of
			// from its own fallback.
			prefs.edit().putInt("pref_key_admob_message_back_interstitialad_control_count", frequencyLimit).commit();

			// Example: with 3 shown today and a frequency of 3, loading is refused until the date
			// changes.
			if (shownCount < frequencyLimit) {
				result = true;
			} else {
				if (Loger.isD()) {
					Loger.w(logTag, "每日展示次数满足上限，不加载广告");
				}
				result = false;
			}
			
			return result;
		}
	};
	
	private MessageInterstitialAd(Context context) {
		// Later getInstance calls ignore their context; the first one is kept for the singleton's
		// lifetime.
		this.context = context;
	}
	
	public static MessageInterstitialAd getInstance(Context context) {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new MessageInterstitialAd(context);
				}
			}
		}
		
		return instance;
	}
	
	public void tryLoad() {
		if (enabled && !isComposeActivityForeground()) {
			loadCounters();
			
			// initHandler has to run before postSdkInitRequest because the worker posts to the
			// handler; Handler() binds to the calling thread's Looper, so tryLoad needs a thread
			// that has one.
			initHandler();
			
			// 加载facebook插屏广告
			postSdkInitRequest();
		}
	}
	
	private void loadCounters() {
		prefs = SharedPrefsHelper.getCommonPreferences(context);
		
		// 获取今日日期字符串
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = dateFormat.format(new Date());

		// 读取上次记录的日期
		String oldDateStr = prefs.getString("pref_key_admob_message_back_interstitialad_last_date", todayStr);
		// The stored date defaults to today, so a first run never resets. On a new day the count
		// drops to 0, and that zero then stamps today's date below.
		if (!todayStr.equals(oldDateStr)) {
			// 清空计数器
			prefs.edit().putInt("pref_key_admob_message_back_interstitialad_count", 0).commit();
		}
		
		// 读取广告展示次数
		shownCount = prefs.getInt("pref_key_admob_message_back_interstitialad_count", 0);
		if (shownCount == 0) {
			prefs.edit().putString("pref_key_admob_message_back_interstitialad_last_date", todayStr).commit();
		}
		
		// 读取广告展示频次控制值
		if (frequencyLimit == 0) {
			// Without a stored value the limit becomes shownCount + 1: with 2 shown today, one
			// more load is allowed until the SDK reports its own frequency.
			frequencyLimit = prefs.getInt("pref_key_admob_message_back_interstitialad_control_count", shownCount + 1);
		}
	}
	
	private void postSdkInitRequest() {
		ThreadExecutors.getInstance().execute(new Runnable() {
			public void run() {
				boolean isSVip = SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly");
				if (!isSVip && NetworkUtil.isNetworkConnected(MmsApp.getApplication())) {
					String googleId = StatisticsManager.getGOID(MmsApp.getApplication());
					String channel = PackageUtil.getChannelId(MmsApp.getApplication());
					String uidStr = AppConfig.getUidString();
					
					StringBuffer strBuffer = new StringBuffer();
					// The three parts are joined with ':' so the handler can split them apart
					// again.
					strBuffer.append(googleId).append(":").append(channel).append(":").append(uidStr);
					// A null or empty channel posts nothing, so the SDK is not initialised on this
					// run.
					if (channel != null && !"".equals(channel)) {
						Message msg = Message.obtain();
						msg.obj = strBuffer.toString();
						msg.what = 101;
						handler.sendMessage(msg);
					}
				}
			}
		}, 1);
	}
	
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {
						case 101:
							String str = (String) msg.obj;
							String[] strArr = str.split(":");
							// String.split drops trailing empty parts, so an empty uid yields two
							// parts and skips initialisation; a ':' inside any part yields more
							// than three.
							if (strArr != null && strArr.length == 3) {
								AdSdkApi.initSDK(MmsApp.getApplication(), MmsApp.getApplication().getPackageName(),
											strArr[0], "59",
											strArr[1], strArr[2], "51", "1");
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											loadAd(3030, loadListener, controlInterceptor, null);

											if (Loger.isD()) {
												Loger.w(logTag, "请求FB全屏广告 ID：3030");
											}
										}
									});
								}
							}
							break;
					}
				}
			}
		};
	}
	
	/**
	 * 发起插屏广告加载请求
	 * 
	 * @param adId
	 * @param loadListener
	 * @param controlInterceptor
	 * @param entryId 入口ID
	 */
	private void loadAd(final int adId, AdSdkManager.ILoadAdvertDataListener loadListener, AdSdkManager.IAdControlInterceptor controlInterceptor, String entryId) {
		// The subscription and network are checked again because this runs later, on the handler's
		// thread.
		boolean isSVip = SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly");
		if (!isSVip && NetworkUtil.isNetworkConnected(MmsApp.getApplication())) {
			/**
			 * 在加载前，设置控制开关
			 */
            AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(
                            context.getApplicationContext(),
                            adId,
                            entryId,
                            new AdListenerProxy(loadListener))
                            .buyuserchannel(BuyChannelUtil.getInstallChannel(context.getApplicationContext()))
                            .cdays(BuyChannelUtil.getDaysSinceFirstRun())
                            .isPreResolveBeforeShow(true)
                            .adControlInterceptor(controlInterceptor)
                            .build());
			
			if (Loger.isD()) {
				Loger.w(logTag, "成功发送加载广告请求");
			}
		}
	}
	
	/**
	 * 是否发件箱处于前台
	 */
	private boolean isComposeActivityForeground() {
		boolean result = false;
		
		try {
			ActivityManager manager = (ActivityManager) MmsApp.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> runningTaskList = null;
			try {
				// Only the top task is read; if the call throws, the list stays null and the
				// result is false.
				runningTaskList = manager.getRunningTasks(1);
			} catch (Throwable t) {
			}
			
			if (runningTaskList != null) {
				Iterator<RunningTaskInfo> iterator = runningTaskList.iterator();
				if (iterator.hasNext()) {
					RunningTaskInfo runningTaskInfo = iterator.next();
					if (runningTaskInfo != null) {
						// numRunning > 0 requires the task to hold live activities, not just a
						// recorded base activity.
						if ("com.nordelor.coolsms.ui.ComposeMessageActivity".equals(runningTaskInfo.baseActivity.getClassName())
								&& runningTaskInfo.numRunning > 0) {
							result = true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * 记录广告展示
	 */
	public void recordShown() {
		// At the limit the count stops growing, but the display statistics below are still sent.
		if (shownCount < frequencyLimit) {
			shownCount++;
			// 记录广告展示次数
			prefs.edit().putInt("pref_key_admob_message_back_interstitialad_count", shownCount).commit();
		}
		
		if (Loger.isD()) {
			Loger.w(logTag, "统计了广告显示");
		}
		
		// 统计广告显示
		AdSdkApi.sdkAdShowStatistic(context, moduleDataItem, adWrapper, null);
		StatisticsUploader.logEvent("compose_message_ad_show", "6");
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isAdLoaded() {
		return adLoaded;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public InterstitialAd getInterstitialAd() {
		return interstitialAd;
	}
	
	public void release() {
		if (interstitialAd != null) {
			interstitialAd = null;
		}
		
		if (nativeAd != null) {
			nativeAd.unregisterView();
			nativeAd.destroy();
			nativeAd = null;
		}

		// isAdLoaded stays false after this until a later load succeeds.
		adLoaded = false;

		AdSdkManager.getInstance().destory(context);
	}
}
