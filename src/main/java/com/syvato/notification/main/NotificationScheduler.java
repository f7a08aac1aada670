/*
 * Decides when the next ad notification should appear, loads an ad for it and posts it under one
 * fixed notification id. A single application-wide instance drives service alarms:
 * scheduleNextNotification picks a time slot from the config and arms a "showNotification" alarm
 * carrying the chosen NotificationConfig. showNotification later fetches the ad, loads its icon
 * and optional banner on a worker thread, and posts the notification. Shows and most failures end
 * in onNotificationShown or onShowFailed, which store the last show or fail time and ask the
 * service to reschedule, closing the loop. A repeating eight-hour alarm restarts the service to
 * refresh the config.
 */
package com.syvato.notification.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.syvato.notification.util.ParcelUtils;
import com.syvato.notification.util.ServiceUtils;
import com.syvato.notification.main.config.bean.Config;
import com.syvato.notification.main.config.bean.NotificationAdTime;
import com.syvato.notification.main.config.bean.NotificationConfig;
import com.syvato.notification.main.config.manager.ConfigCache;
import com.syvato.notification.main.config.manager.ConfigManager;
import com.syvato.notification.main.core.HandleNotificationClickBroadcastReceiver;
import com.syvato.notification.main.core.NotificationInfo;
import com.syvato.notification.main.core.NotificationSdkService;
import com.syvato.notification.main.core.counter.NotificationCounter;
import com.syvato.notification.main.display.NotificationBuilder;
import com.syvato.notification.main.exposure.ExposureTracker;
import com.syvato.notification.main.statistics.StatisticsReporter;
import com.syvato.notification.sdk.NotificationSdk;
import com.syvato.notification.DebugConfig.AlarmScheduler;
import com.syvato.notification.DebugConfig.Logger;
import com.syvato.notification.util.image.ImageLoader;
import com.facebook.ads.NativeAd;
import com.jb.ga0.commerce.util.CustomAlarm;
import com.jb.ga0.commerce.util.CustomAlarmManager;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.AdSdkLogUtils;
import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;
import com.evrotia.commerce.utils.NetworkUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * 通知调度类
 * 
 */
public class NotificationScheduler
{
	/**
	 * Lazily created singleton, built from the application context.
	 */
	private static NotificationScheduler instance;
	private Context context;
	/**
	 * The notification last posted by showAdNotification; cleared by clearCurrentNotification.
	 */
	private NotificationInfo currentNotification;
	/**
	 * Upper bound for the random delay added to each scheduled show time: 600,000 ms, so the
	 * jitter stays under ten minutes.
	 */
	private final int intervalMs = 600000;
	/**
	 * Repeating config-refresh alarm; it is non-null only while armed, so startConfigAlarm creates
	 * it once and cancelAllAlarms clears it.
	 */
	private static CustomAlarm configAlarm;
	/**
	 * Connectivity listener registered while a show waits for the network; showNotification
	 * unregisters the previous one before making a new one, so only the latest is active.
	 */
	private BroadcastReceiver networkReceiver;

	/**
	 * Removes any notification left under id 666 and registers the click receiver; both run once
	 * per process because the constructor only runs when the singleton is first made.
	 */
	private NotificationScheduler(Context context)
	{
		this.context = context;
		
		cancelNotification();
		HandleNotificationClickBroadcastReceiver.registerReceiver(context);
	}

	/**
	 * Throws on a null context even when the instance already exists; the stored context is the
	 * application one, so the long-lived singleton does not keep the caller's Activity alive.
	 */
	public static NotificationScheduler getInstance(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("Context can not be null.");
		}

		if (instance == null)
		{
			synchronized (NotificationScheduler.class)
			{
				if (instance == null)
				{
					instance = new NotificationScheduler(
							context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	public NotificationInfo getCurrentNotification()
	{
		return currentNotification;
	}

	public void clearCurrentNotification()
	{
		currentNotification = null;
	}

	/**
	 * Id 666 is the one postNotification uses, so this removes the SDK's single ad notification.
	 */
	private void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(666);
	}

	/**
	 * 启动调度器
	 * 
	 * @param refreshConfig
	 *            true: 重置配置缓存.
	 */
	public boolean start(boolean refreshConfig)
	{
		boolean result = false;
		
		if (context != null)
		{
			// The cache is reset before the service is started, so the service never runs against
			// the old cache state.
			if (refreshConfig)
			{
				ConfigCache.getInstance(context).reset();
			}
			
			ServiceUtils.startServiceSafely(context,
					NotificationSdkService.getStartNotificationSdkIntent(context));
			
			// startConfigAlarm does nothing when the refresh alarm already exists, so repeated
			// start calls don't stack refresh alarms.
			startConfigAlarm();
			
			result = true;
		}
		
		return result;
	}

	/**
	 * 停止并清除所有的任务
	 */
	public void stop()
	{
		// The stopped flag is set first; cancelAllAlarms then removes the show, start and
		// reschedule service alarms and the config-refresh alarm.
		ConfigManager.getInstance(context).setStopped(true);
		cancelAllAlarms();
	}

	private void cancelShowNotificationAlarm()
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// PendingIntents match on component and action, not extras, so this bare intent with
		// request code 0 cancels the alarm set by scheduleNextNotification even though that one
		// carries a config.
		Intent intent = new Intent(context, NotificationSdkService.class);
		intent.setAction("showNotification");
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	private void cancelAllAlarms()
	{
		cancelShowNotificationAlarm();

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent startNotificationSdkIntent = NotificationSdkService
				.getStartNotificationSdkIntent(context);
		PendingIntent startNotificationSdkPendingIntent = PendingIntent
				.getService(context, 0, startNotificationSdkIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(startNotificationSdkPendingIntent);

		Intent rescheduleNextIntent = NotificationSdkService
				.getRescheduleNextNotificationIntent(context);
		PendingIntent reschedulePendingIntent = PendingIntent.getService(
				context, 0, rescheduleNextIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(reschedulePendingIntent);
		
		// Nulling the alarm lets a later startConfigAlarm arm a fresh one.
		if (configAlarm != null)
		{
			configAlarm.clear();
			configAlarm = null;
		}
	}

	private void scheduleAlarm(long triggerTimeMillis, Intent intent)
	{
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for an equal intent and
		// replaces its extras; with the cancel in AlarmScheduler, each intent kind has at most one
		// pending alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (AlarmScheduler.setAlarm(context, triggerTimeMillis, pendingIntent))
		{
			Logger.d(null, "Set alarm success.");
		}
		else
		{
			Logger.d(null, "Set alarm fail.");
		}
	}

	private void startConfigAlarm()
	{
		if (configAlarm == null)
		{
			ConfigCache configCache = ConfigCache.getInstance(context);
			final long delayMs;
			// Delay before the first refresh: a full 28,800,000 ms (eight hours) when the cache
			// needs refreshing, otherwise what is left of eight hours since the last update. For
			// example, an update three hours ago gives 18,000,000 ms (five hours).
			if (configCache.needsRefresh())
			{
				delayMs = 28800000L;
			} else
			{
				delayMs = 28800000L
						- (System.currentTimeMillis() - configCache
								.getLastUpdateTime());
			}

			final String GET_NOTIFICATION_SDK_CONFIG = "notificationSdkGetConfig";
			configAlarm = CustomAlarmManager.getInstance(context).getAlarm(
					GET_NOTIFICATION_SDK_CONFIG);
			// Passes that delay and an eight-hour interval; the listener only restarts the service
			// with the same start intent that start() uses.
			configAlarm.alarmRepeat(0, delayMs,
					28800000L, true,
					new CustomAlarm.OnAlarmListener() {

						@Override
						public void onAlarm(int id) {
							ServiceUtils.startServiceSafely(context, NotificationSdkService
									.getStartNotificationSdkIntent(context));
						}
					});
			Logger.d(null, "Start get config alarm, triggerTimeMillis="
					+ delayMs);
		}
	}

	/**
	 * Picks the next show time and the config whose slot it falls in, then arms the show alarm. A
	 * slot is an hour range [start, end) taken from a NotificationAdTime.
	 */
	public void scheduleNextNotification(Config config)
	{
		// 配置为空，那么就取消通知，等待配置能获取到后再弹
		if (config == null || config.getNotificationConfigList() == null
				|| config.getNotificationConfigList().isEmpty())
		{
			Logger.d(null, "Empty configurations.");
			// Cancelling the pending show alarm keeps an alarm built from an older config from
			// firing.
			cancelShowNotificationAlarm();
			NotificationSdkService.scheduleGetConfigAgain(context);
			return;
		}

		ConfigManager configManager = ConfigManager.getInstance(context);

		long lastShowTime = configManager.getLastShowTime();
		long lastAdTime = configManager.getLastFailTime();

		long currentTime = System.currentTimeMillis();
		// No recorded show and no recorded failure means a first run. The first show then waits
		// canShowAdAfterInstallTime minutes after install: a setting of 30 with an install 10
		// minutes ago arms the start alarm 20 minutes from now, and no show alarm is set.
		if (lastShowTime <= 0 && lastAdTime <= 0)
		{
			// 冷启动时间露出离激活应该有几分钟的时间
			long installTime = NotificationSdk.getProductInfo().getInstallTimeMillis();
			long canShowAdAfterInstallTime = config.getCanShowAdAfterInstallTime() * 60L * 1000L;
			if (currentTime - installTime < canShowAdAfterInstallTime)
			{
				long startTime = installTime + canShowAdAfterInstallTime;
				scheduleAlarm(startTime, NotificationSdkService
						.getStartNotificationSdkIntent(context));
				// The formatted date is used only for the log line.
				Calendar nextNotificationCal = Calendar.getInstance();
				nextNotificationCal.setTimeInMillis(startTime);
				String dateStr = nextNotificationCal.get(Calendar.YEAR) + "-"
						+ (nextNotificationCal.get(Calendar.MONTH) + 1) + "-"
						+ nextNotificationCal.get(Calendar.DAY_OF_MONTH) + " "
						+ nextNotificationCal.get(Calendar.HOUR_OF_DAY) + ":"
						+ nextNotificationCal.get(Calendar.MINUTE) + ":"
						+ nextNotificationCal.get(Calendar.SECOND);
				Logger.d(null, "App just install, notificationSdk will be restart at: "
						+ dateStr);
				return;
			}
		}
		
		// startTime is lastShow plus showAdSplit while that is still ahead, otherwise now. For
		// example, a split of 30 (1,800,000 ms), a last show at 10:00 and now at 10:10 give 10:30.
		// The max below also keeps startTime from falling before the last failure.
		long showAdSplitTime = config.getShowAdSplit() * 60L * 1000L;
		long startTime = currentTime < (lastShowTime + showAdSplitTime) ? (lastShowTime + showAdSplitTime)
				: currentTime;
		startTime = Math.max(startTime, lastAdTime);

		Calendar showNotificationCal = Calendar.getInstance();
		// The hour of the later of last show and last failure, used only when it falls on the
		// start day. It keeps the search from picking the same slot twice.
		long lastTime = Math.max(lastShowTime, lastAdTime);
		showNotificationCal.setTimeInMillis(lastTime);
		int lastShowHour = showNotificationCal.get(Calendar.HOUR_OF_DAY);
		// Day key is year*1000 + day-of-year; day-of-year is at most 366, so each calendar day
		// gets a distinct key.
		int lastShowDay = showNotificationCal.get(Calendar.YEAR) * 1000 + showNotificationCal.get(Calendar.DAY_OF_YEAR);
		
		showNotificationCal.setTimeInMillis(startTime);
		int startHour = showNotificationCal.get(Calendar.HOUR_OF_DAY);
		if (lastTime <= 0 || lastShowDay != showNotificationCal.get(Calendar.YEAR) * 1000
				+ showNotificationCal.get(Calendar.DAY_OF_YEAR))
		{
			// -1 lies in no slot, so no slot is skipped when the last show or failure was on
			// another day or never happened.
			lastShowHour = -1;
		}

		NotificationConfig nextConfig = null;
		// Slots are searched only while the start hour is before the configured end hour of the ad
		// day; otherwise the show moves to the next day.
		if (startHour < config.getAdEndHourOfDay())
		{
			// 25 is above any hour of the day, so the first upcoming slot found lowers it.
			long nextStartHour = 25;
			int timepointGood = 0;
			// Configs are scanned in list order. A slot containing startHour wins at once unless
			// the last show or fail hour already lies in it. Otherwise, the first later slot in a
			// config whose start is below nextStartHour becomes the candidate, and the scan of
			// that config stops. Example: with slots [9,12) and [14,18), a start at 10:30 and a
			// last show at 10:00 the same day, [9,12) is skipped and [14,18) gives nextStartHour
			// 14.
			for (NotificationConfig c : config.getNotificationConfigList())
			{
				if (c.getAdTimeList() == null)
				{
					continue;
				}

				for (NotificationAdTime adTime : c.getAdTimeList())
				{
					if (startHour >= adTime.getEndTime())
					{
						continue;
					}

					if (startHour >= adTime.getStartTime())
					{
						// 上次展示已在该时段内，跳过
						if (lastShowHour >= adTime.getStartTime()
								&& lastShowHour < adTime.getEndTime())
						{
							continue;
						}
						timepointGood = 1;
						nextConfig = c;
						break;
					} else if (nextStartHour > adTime.getStartTime())
					{
						nextStartHour = adTime.getStartTime();
						nextConfig = c;
						break;
					}
				}

				if (timepointGood > 0)
				{
					break;
				}
			}

			if (timepointGood > 0)
			{
				// 当前时段可用，按开始时间展示
			} else if (nextConfig != null)
			{
				// Moves to the start of the earliest upcoming slot on the same day; the seconds
				// and milliseconds stay those of startTime.
				showNotificationCal.set(Calendar.HOUR_OF_DAY,
						(int) nextStartHour);
				showNotificationCal.set(Calendar.MINUTE, 0);
			}
			else
			{
				// No usable slot remains today, so the show goes to tomorrow at the first slot of
				// the first config.
				NotificationConfig firstConfig = config.getNotificationConfigList().get(0);
				nextConfig = firstConfig;
				showNotificationCal.add(Calendar.DAY_OF_YEAR, 1);
				showNotificationCal.set(Calendar.HOUR_OF_DAY, (int) firstConfig.getAdTimeList().get(0).getStartTime());
				showNotificationCal.set(Calendar.MINUTE, 0);
			}
		} 
		else
		{
			// The start hour is at or past the end hour: the same next-day fallback as above.
			NotificationConfig firstConfig = config.getNotificationConfigList().get(0);
			nextConfig = firstConfig;
			showNotificationCal.add(Calendar.DAY_OF_YEAR, 1);
			showNotificationCal.set(Calendar.HOUR_OF_DAY, (int) firstConfig.getAdTimeList().get(0).getStartTime());
			showNotificationCal.set(Calendar.MINUTE, 0);
		}
		
		// Jitter of 0 to 599,999 ms, from a Random seeded with the current time, spreads the show
		// across the ten minutes after the chosen time.
		Random random = new Random(currentTime);
		int offset = random.nextInt(intervalMs);
		showNotificationCal.add(Calendar.MILLISECOND, offset);
		long triggerTimeMillis = showNotificationCal.getTimeInMillis();
		Intent intent = new Intent(context, NotificationSdkService.class);
		// The chosen config is packed as bytes into the alarm intent, so it is available when the
		// alarm fires.
		intent.putExtra("notificationConfig", ParcelUtils.toBytes(nextConfig));
		intent.setAction("showNotification");
		
		scheduleAlarm(triggerTimeMillis, intent);

		String nextShowDate = "" + showNotificationCal.get(Calendar.YEAR)
				+ "-" + (showNotificationCal.get(Calendar.MONTH) + 1) + "-"
				+ showNotificationCal.get(Calendar.DAY_OF_MONTH) + " "
				+ showNotificationCal.get(Calendar.HOUR_OF_DAY) + ":"
				+ showNotificationCal.get(Calendar.MINUTE) + ":"
				+ showNotificationCal.get(Calendar.SECOND);
		Logger.d(null, "Next notification will be shown at: " + nextShowDate);
	}

	/**
	 * Builds the notification from the loaded options, records the ad on a NotificationInfo,
	 * reports the show and posts it. It returns false for missing input, a null built
	 * notification, no NativeAd among the ad views, or a null first offline ad, and callers turn
	 * false into onShowFailed. When called from showNotification it runs on the image loader's
	 * worker thread.
	 */
	private boolean showAdNotification(NotificationConfig notificationConfig, 
			final AdModuleInfoBean adModuleInfoBean,
			NotificationBuilder.NotificationOptions mNotificationOptions)
	{
		boolean result = false;
		
		if (adModuleInfoBean == null || mNotificationOptions == null)
		{
			return result;
		}
		
		// 获取view的广告，并显示
		Notification notification = NotificationBuilder
				.build(context, mNotificationOptions);
		if (notification != null)
		{
			NotificationInfo notificationInfo = new NotificationInfo();
			notificationInfo.setConfig(notificationConfig);
 
			if (adModuleInfoBean.getAdType() == 2)
			{
				// facebook广告显示
				// 遍历查找facebook的aInfo
				SdkAdSourceAdWrapper aInfo = null;
				NativeAd ad = null;
				
				for (SdkAdSourceAdWrapper info : adModuleInfoBean.getSdkAdSourceAdInfoBean().getAdViewList())
				{
					if (info.getAdObject() instanceof NativeAd)
					{
						aInfo = info;
						ad = (NativeAd) aInfo.getAdObject();
						break;
					}
				}

				if (ad == null)
				{
					return false;
				}
				
				notificationInfo.setAdModuleInfoBean(adModuleInfoBean);
				
				// 数据上报
				ExposureTracker.getInstance(context).track(context, ad);
				AdSdkApi.sdkAdShowStatistic(context, adModuleInfoBean.getModuleDataItemBean(),
						aInfo, notificationConfig.getAdModuleId());
				
				// The last argument is 1 for the NativeAd source; the offline call below passes 2.
				StatisticsReporter.reportAdF000(context, aInfo.getAppKey(), notificationInfo.getId(), 1);
			} 
			else
			{
				AdInfoBean adInfoBean = adModuleInfoBean.getAdInfoList()
						.get(0);
				if (adInfoBean != null)
				{
					notificationInfo.setAdInfoBean(adInfoBean);
					
					// 离线数据的数据上报方式
					AdSdkApi.showAdvert(context, adInfoBean,
							notificationConfig.getAdModuleId(), "");
					StatisticsReporter.reportAdF000(context, "" + adInfoBean.getMapId(), notificationInfo.getId(), 2);
				}
				else
				{
					return false;
				}
			}

			// Set before posting, so getCurrentNotification already returns it when the
			// notification appears.
			currentNotification = notificationInfo;
			postNotification(notification);
			
			result = true;
		}
		
		return result;
	}
	
	private void postNotification(Notification notification)
	{
		if (notification != null)
		{
			// 弹出通知
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 666 means a new ad replaces the previous one instead of stacking, and
			// cancelNotification removes it.
			notificationManager.notify(666,
					notification);
			
			// The success bookkeeping runs only after notify, and it also triggers rescheduling.
			onNotificationShown();
		}
	}
	
	/**
	 * Loads one ad for the given config and shows it, or waits for connectivity. A null config or
	 * an empty config id returns without calling onShowFailed, so nothing is rescheduled in that
	 * case.
	 */
	public void showNotification(final NotificationConfig notificationConfig)
	{
		if (notificationConfig == null || TextUtils.isEmpty(notificationConfig.getConfigId()))
		{
			Logger.d(null, "Show notification fail: config=" + notificationConfig);
			return;
		}
		
		if (!NetworkUtils.isNetworkOK(context))
		{
			// Captured so the receiver can drop the retry if connectivity returns more than
			// 7,200,000 ms (two hours) later.
			final long startTime = System.currentTimeMillis();
			
			// Replaces any earlier waiting receiver, so only the latest config is retried.
			if (networkReceiver != null)
			{
				try
				{
					context.unregisterReceiver(networkReceiver);
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			//发json请求时没网会等待，网好了才继续走
			networkReceiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
					{
						//网好时才去拿广告
						if (NetworkUtils.isNetworkOK(NotificationScheduler.this.context))
						{
							// The receiver is unregistered and nulled before the retry, so later
							// connectivity broadcasts don't start another one.
							if (networkReceiver != null)
							{
								try
								{
									NotificationScheduler.this.context.unregisterReceiver(networkReceiver);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								
								networkReceiver = null;
								
								if (System.currentTimeMillis() - startTime > 7200000L)// 120分钟
								{
									Logger.d(null, "Network recovery, but recover time is too long.");
								}
								else
								{
									Logger.d(null, "Network recovery, start load advertisement.");
									showNotification(notificationConfig);
								}
							}
						}
					}
				}
			};
			
			context.registerReceiver(networkReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			
			// The failure is recorded right away and a reschedule is requested, so the regular
			// schedule continues even if the network never returns; the receiver only adds an
			// earlier retry.
			onShowFailed("network unavailable");
		}
		else
		{
			String moduleId = notificationConfig.getAdModuleId();
			// A digits-only module id becomes the preload id, e.g. "1234" gives 1234; an empty or
			// non-numeric id gives 0.
			int preloadId = !TextUtils.isEmpty(moduleId) && TextUtils.isDigitsOnly(moduleId) ? Integer
					.valueOf(moduleId) : 0;
					
			AdSdkParamsBuilder.Builder builder = new AdSdkParamsBuilder.Builder(
					context, preloadId,
					notificationConfig.getAdModuleId(),
					new AdSdkManager.ILoadAdvertDataListener() {

						@Override
						public void onAdInfoFinish(boolean isSuccessful,
								final AdModuleInfoBean adModuleInfoBean)
						{
							// adType and adId feed only the image-load failure statistics: 1 for a
							// NativeAd, 2 for an offline ad.
							int adType = 0;
							String adId = null;
							String iconUrl = null;
							String bannerUrl = null;
							String title = null;
							String content = null;
							String actionText = null;

							// A null bean ends the callback without showing anything and without
							// calling onShowFailed.
							if (adModuleInfoBean != null)
							{
								Logger.d(null, "Load advertisement success.");
								
								final NotificationBuilder.NotificationOptions options = new NotificationBuilder.NotificationOptions();
								options.setType(notificationConfig.getAdLayout())
										.setActionType(
												notificationConfig.getBtnStyle());
								// FbNativeAd
								if (adModuleInfoBean.getAdType() == 2)
								{
									adType = 1;

									// 遍历查找facebook的aInfo
									NativeAd ad = null;

									for (SdkAdSourceAdWrapper info : adModuleInfoBean.getSdkAdSourceAdInfoBean().getAdViewList())
									{
										if (info.getAdObject() instanceof NativeAd)
										{
											ad = (NativeAd) info.getAdObject();
											break;
										}
									}

									if (ad != null)
									{
										adId = ad.getId();

										actionText = ad.getAdCallToAction();
										bannerUrl = ad.getAdCoverImage().getUrl();

										iconUrl = ad.getAdIcon().getUrl();
										title = ad.getAdTitle();
										content = ad.getAdBody();

										options.setTicker(iconUrl)
												.setTitle(title)
												.setContent(content)
												.setActionText(actionText)
												.setExtraText(bannerUrl);
										
										Logger.d(null, "Ready to show facebook advertisement.");
									}
									else
									{
										onShowFailed("get facebook advertisement fail");
										return;
									}
								} else
								{
									adType = 2;

									// Offline LocalAd
									AdInfoBean adInfoBean = adModuleInfoBean.getAdInfoList().get(0);

									if (adInfoBean != null)
									{
										adId = "" + adInfoBean.getMapId();

										iconUrl = adInfoBean.getIcon();
										bannerUrl = adInfoBean.getBanner();

										title = adInfoBean.getName();
										content = adInfoBean.getRemdMsg();
										actionText = "Download Now";

										options.setTicker(iconUrl).setTitle(title)
												.setContent(content)
												.setActionText(actionText)
												.setExtraText(bannerUrl);
										
										Logger.d(null, "Ready to show offline advertisement.");
									}
									else
									{
										onShowFailed("get offline advertisement fail");
										return;
									}
								}

								// 开始加载Icon Image
								Logger.d(null, "iconUrl=" + options.getTicker() 
										+ "; title=" + options.getTitle() 
										+ "; content=" + options.getContent()
										+ "; action=" + options.getActionText()
										+ "; bannerUrl=" + options.getExtraText());
								Logger.d(null, "Loading icon......");
								
								// Copied into final locals so the image callbacks, which run later
								// on a worker thread, can read them.
								final int finalAdType = adType;
								final String finalAdId = adId;
								
								// The icon is loaded first, then the banner only for layout 2. A
								// failed image still tries to show the notification with whatever
								// did load, and the failure is reported with image kind 1 for the
								// icon or 2 for the banner.
								ImageLoader.load(context, options.getTicker(), new ImageLoader.ImageLoadCallback() {
									
									@Override
									public void onSuccess(String iconUrl, Bitmap iconBitmap)
									{
										options.setIcon(iconBitmap);
										
										if (notificationConfig.getAdLayout() == 2)
										{
											Logger.d(null, "Loading banner......");
											ImageLoader.load(context, options.getExtraText(), new ImageLoader.ImageLoadCallback() {
												
												@Override
												public void onSuccess(String bannerUrl,
														Bitmap bannerBitmap) {
													
													options.setBanner(bannerBitmap);
													
													if (!showAdNotification(notificationConfig, adModuleInfoBean, options))
													{
														onShowFailed("show notificaion fail");
													}
												}
												
												@Override
												public void onFail(String bannerUrl, String errorMessage) {
													Logger.d(null, "Load banner fail: " + errorMessage);
													
													if (!showAdNotification(notificationConfig, adModuleInfoBean, options))
													{
														onShowFailed("show notificaion fail");
													}
													
													StatisticsReporter.reportAdLoadFail(context, bannerUrl, 
															"" + notificationConfig.getConfigId(), finalAdType, 
															2, finalAdId, errorMessage);
												}
											});
										}
										else
										{
											if (!showAdNotification(notificationConfig, adModuleInfoBean, options))
											{
												onShowFailed("show notificaion fail");
											}
										}
									}
									
									@Override
									public void onFail(String iconUrl, String errorMessage) {
										Logger.d(null, "Load icon fail: " + errorMessage);
										
										if (!showAdNotification(notificationConfig, adModuleInfoBean, options))
										{
											onShowFailed("show notificaion fail");
										}
										
										StatisticsReporter.reportAdLoadFail(context, iconUrl, 
												"" + notificationConfig.getConfigId(), finalAdType, 
												1, finalAdId, errorMessage);
									}
								});
							}
						}

						@Override
						public void onAdImageFinish(AdModuleInfoBean info)
						{

						}

						@Override
						public void onAdShowed(Object info)
						{
						}

						@Override
						public void onAdClicked(Object info)
						{
						}

						@Override
						public void onAdClosed(Object info)
						{
						}

						// Reports the failure and reschedules; the other listener methods are left
						// empty.
						@Override
						public void onAdFail(int responseCode)
						{
							// 结束后重新启动下一个通知
							onShowFailed("load advertisement fail: statusCode=" + responseCode 
										+ "; reason=" + AdSdkLogUtils.getFailStatusDescription(responseCode));
							
							StatisticsReporter.reportAdRequestFail(context, notificationConfig.getAdModuleId(), responseCode);
						}

					}).buyuserchannel(NotificationSdk.getProductInfo().getBuyChannel())
					.cdays(Integer.valueOf((int)NotificationSdk.getProductInfo().getCdays()))
					.isNeedDownloadIcon(false).isNeedDownloadBanner(false)
					.needShownFilter(true).returnAdCount(1);
			
			AdSdkParamsBuilder builders = builder.build();
			AdSdkApi.loadAdBean(builders);
			
			Logger.d(null, "Loading advertisement......");
			
			StatisticsReporter.reportAdRequest(context, notificationConfig.getAdModuleId());
		}
	}
	
	private void onNotificationShown()
	{
		// The last show time is the base for the showAdSplit spacing in scheduleNextNotification.
		ConfigManager.getInstance(context).setLastShowTime(System.currentTimeMillis());
		NotificationCounter.increase(context);
		
		ServiceUtils.startServiceSafely(context,
				NotificationSdkService.getRescheduleNextNotificationIntent(context));
		
		Logger.d(null, "Show notificaion success, scheduling next notificaion.");
	}
	
	private void onShowFailed(String reason)
	{
		// The last fail time keeps the next show from starting before this failure, and marks this
		// hour as used in the slot search.
		ConfigManager.getInstance(context).setLastFailTime(System.currentTimeMillis());
		
		ServiceUtils.startServiceSafely(context,
				NotificationSdkService.getRescheduleNextNotificationIntent(context));
		
		Logger.d(null, "Show notificaion fail: " + reason + ", rescheduling next notificaion.");
	}
}
