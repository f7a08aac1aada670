/*
 * Static entry point that ties the SDK together: init stores an application context and builds the
 * shared ProductInfo2, start turns on the notification scheduler and refreshes configuration, and
 * stop turns the scheduler off. Calls need the order init then start; start before init only logs
 * and refreshes config. setBuyChannel, getProductInfo and BaseRequest all read the same static
 * product info, which is loaded lazily from preferences if init never ran. The started flag lets
 * setBuyChannel restart the scheduler with force.
 */
package com.syvato.notification.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.syvato.notification.DebugConfig.Logger;
import com.syvato.notification.main.NotificationScheduler;
import com.syvato.notification.main.config.manager.ConfigManager;
import com.syvato.notification.main.core.counter.NotificationCounter;
import com.syvato.notification.main.statistics.StatisticsReporter;
import com.syvato.notification.config.ProductInfo2;
import com.syvato.notification.config.ProductType;
import com.jb.ga0.commerce.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理通知接口的类，外部只可以使用这个类里的接口
 */
public class NotificationSdk {
	private static Context appContext;
	private static ProductInfo2 productInfo; //包含产品的一些信息，如cid、产品首次安装时间、渠道信息等
	private static boolean inited = false;
	private static boolean started = false;
	
	public static void init(Context context, ProductType productType, long installTimeMillis, String dataChannel,
	        String channel, String entranceId, String buyChannel, boolean upgradeUser) {
		// A null context keeps any earlier appContext, and ProductInfo2 then uses that context to
		// reach preferences.
		if (context != null) {
			appContext = context.getApplicationContext();
		}

		// Buy channels are lowercased before storage so that comparisons in setBuyChannel match;
		// for example, "Store" and "store" count as the same.
		buyChannel = normalize(buyChannel);
		productInfo = ProductInfo2.create(appContext, productType, installTimeMillis, dataChannel,
		        channel, entranceId, buyChannel, upgradeUser);

		inited = true;
		Logger.i(null, "Init success, " + productInfo.toString());

		// An empty cid arises when no product type was passed and preferences held none, and that
		// case is reported as an initWithoutProduct event.
		if (TextUtils.isEmpty(productInfo.getCid())) {
			// 发出不传Cid时初始化的统计数据
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("product", productType == null ? "null" : productType.getCid());
				jsonObject.put("currentProcess", AppUtils.getCurrProcessName(context));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			StatisticsReporter.report(context, "initWithoutProduct",
					jsonObject.toString(), context == null ? "null" : context.getPackageName());
		}

	}

	/**
	 * 修改buychannel，并持久化这个修改
	 * @param context
	 * @param buyChannel
	 */
	public static void setBuyChannel(Context context, String buyChannel) {
		buyChannel = normalize(buyChannel);

		ProductInfo2 productInfo = getProductInfo();

		// Null and empty count as equal, so clearing an absent channel is a no-op, and so is
		// setting the same value again in any letter case.
		if ((TextUtils.isEmpty(buyChannel) && TextUtils.isEmpty(productInfo.getBuyChannel()))
		        || (!TextUtils.isEmpty(buyChannel) && buyChannel.equals(productInfo.getBuyChannel()))) {
			Logger.i(null, "Set buy channel ignored: buy channel not change, newBuyChannel="
			        + buyChannel + "; curBuyChannel=" + productInfo.getBuyChannel());
			return;
		}

		productInfo.setBuyChannel(context, buyChannel);
		Logger.i(null, "Set buy channel: " + buyChannel);

		if (started) {
			// 启动状态，想立即生效
			startSdk(context, true);
		}
	}

	/**
	 * 在应用内部启动提醒机制，必须在调用init之后才有效
	 * @param context
	 */
	public static void start(Context context) {
		if (inited) {
			started = true;
			startSdk(context, false);
		} else {
			Logger.i(null, "Notification SDK is not init.");
		}

		// Runs whether or not init has been called.
		ConfigManager.getInstance(context).update(false);
	}

	private static void startSdk(Context context, boolean isForce) {
		if (context == null) {
			throw new NullPointerException("Context can not be null.");
		}

		// The counter check can block both normal and forced starts.
		if (!NotificationCounter.isAllowed(context)) {
			Logger.i(null, "Start notification sdk fail: not allow start.");
			return;
		}

		appContext = context.getApplicationContext();

		if (NotificationScheduler.getInstance(context).start(isForce)) {
			Logger.i(null, "Start notification sdk success.");
		} else {
			Logger.i(null, "Start notification sdk fail.");
		}
	}

	/**
	 * Manually stops the notification sdk.
	 */
	public static void stop(Context context) {
		// Cleared even with a null context, so a later setBuyChannel will not restart the
		// scheduler.
		started = false;

		if (context != null) {
			NotificationScheduler.getInstance(context).stop();
			Logger.i(null, "Manual stop notification sdk.");
		}
	}
	
	/**
	 * Sets the application's context and enables debug logging.
	 * @param context
	 */
	public static void initContext(Context context) {
		// Unlike init, this sets no product info and does not mark the SDK as initialized.
		if (context == null) {
			throw new NullPointerException("Context can not be null.");
		}
		
		appContext = context.getApplicationContext();
		Logger.setEnabled(true);
	}

	public static ProductInfo2 getProductInfo() {
		// With a null appContext nothing is read, which leaves a cached instance with a null cid
		// until init replaces it.
		if (productInfo == null) {
			productInfo = ProductInfo2.create(appContext, null, 0, null, null, null, null, false);
		}

		return productInfo;
	}

	private static String normalize(String string) {
		if (!TextUtils.isEmpty(string)) {
			string = string.toLowerCase();
		}

		return string;
	}
}
