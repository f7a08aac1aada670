/*
 * Holds product identity and install data for the notification SDK and keeps it in private shared
 * preferences. When a product type is given, the constructor fills the fields, substituting
 * default channel values, and writes them all out. When the product type is null, it reads the
 * last written values back instead, so a later run can recover them without the caller passing
 * them again. Setting the buy channel rewrites every stored field, and getCdays turns the stored
 * install time into a 1-based day count.
 */
package com.syvato.notification.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syvato.notification.util.DateUtils;

/**
 * 包含产品的一些信息，如cid、产品首次安装时间、渠道信息等
 */
public class ProductInfo2 {
	private String buyChannel;
	private String cid;
	private long installTimeMillis; // 首次安装时间
	private String dataChannel;
	private String channel;
	private String entranceId;

	private boolean upgradeUser = false;

	private String statisticCid; // 统计用的产品id

	/**
	 * Private, so construction goes through create. A null context skips both loading and saving,
	 * which leaves the fields at their Java defaults on the null-product path.
	 */
	private ProductInfo2(Context context, ProductType product, long installTimeMillis,
	        String dataChannel, String channel, String entranceId, String buyChannel,
	        boolean upgradeUser) {
		
		if (product == null) {
			loadFromPrefs(context);
		} else {
			this.cid = product.getCid();
			this.installTimeMillis = installTimeMillis;
			// Empty or null channel values become the same defaults that loadFromPrefs uses, so
			// both paths agree.
			this.dataChannel = TextUtils.isEmpty(dataChannel) ? "1" : dataChannel;
			this.channel = TextUtils.isEmpty(channel) ? "200" : channel;
			this.entranceId = TextUtils.isEmpty(entranceId) ? "1" : entranceId;
			this.buyChannel = buyChannel;
			this.upgradeUser = upgradeUser;
			this.statisticCid = product.getStatisticCid();

			// Persists immediately so that a later construction with a null product can reload
			// these values.
			saveToPrefs(context);
		}
	}

	public static ProductInfo2 create(Context context, ProductType product,
	        long installTimeMillis, String dataChannel, String channel, String entranceId,
	        String buyChannel, boolean upgradeUser) {
		ProductInfo2 info = new ProductInfo2(context, product, installTimeMillis, dataChannel,
			channel, entranceId, buyChannel, upgradeUser);
		return info;
	}

	public String getCid() {
		return cid;
	}

	public long getInstallTimeMillis() {
		return installTimeMillis;
	}

	/**
	 * 获取安装的天数<br>
	 * getCdays为此用户安装此产品第n天，比如说，第1天取值就是1
	 * 
	 * @return
	 */
	public long getCdays() {
		// A non-positive difference, meaning an install time that is now or in the future, yields
		// day 1. Otherwise the count is 1 plus the whole 24-hour periods elapsed, not calendar
		// days: an install 36 hours ago gives 1 + 1 = 2, and one 23 hours ago gives 1.
		long cdays = System.currentTimeMillis() - installTimeMillis;
		if (cdays > 0) {
			cdays = 1 + DateUtils.diffDays(System.currentTimeMillis(), installTimeMillis);
		} else {
			cdays = 1;
		}

		return cdays;
	}

	public String getEntranceId() {
		return entranceId;
	}

	public String getBuyChannel() {
		return buyChannel;
	}

	/**
	 * Stores the new value and rewrites all fields to preferences; with a null context only the
	 * in-memory value changes.
	 */
	public void setBuyChannel(Context context, String buyChannel) {
		this.buyChannel = buyChannel;
		saveToPrefs(context);
	}

	/**
	 * 是否是升级用户
	 * @return
	 */
	public boolean isUpgradeUser() {
		return upgradeUser;
	}

	public String getStatisticCid() {
		return statisticCid;
	}

	/**
	 * 是否是键盘产品
	 * @return
	 */
	public boolean isKeyboardProduct() {
		return isKeyboardCid();
	}

	/**
	 * 判断是否为键盘的Cid, 目前共有：4,9,31,39,53
	 * @return
	 */
	public boolean isKeyboardCid() {
		try {
			return !TextUtils.isEmpty(cid)
			        && ("4".equals(cid) || "9".equals(cid) || "31".equals(cid) || "39".equals(cid))
			        || "53".equals(cid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Key names here must match loadFromPrefs. commit writes synchronously, so the values are
	 * stored before the constructor or setBuyChannel returns.
	 */
	private void saveToPrefs(Context context) {
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences("notification_sdk_product_info",
			        Context.MODE_PRIVATE).edit();
			editor.putString("cid", cid);
			editor.putLong("installTimeMillis", installTimeMillis);
			editor.putString("dataChannel", dataChannel);
			editor.putString("channel", channel);
			editor.putString("entranceId", entranceId);
			editor.putString("buyChannel", buyChannel);
			editor.putBoolean("isUpgradeUser", upgradeUser);
			editor.putString("statisticCid", statisticCid);
			editor.commit();
		}
	}

	private void loadFromPrefs(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("notification_sdk_product_info",
			        Context.MODE_PRIVATE);
			cid = pref.getString("cid", "");
			// A missing install time defaults to now, so getCdays reports day 1.
			installTimeMillis = pref.getLong("installTimeMillis", System.currentTimeMillis());
			dataChannel = pref.getString("dataChannel", "1");
			channel = pref.getString("channel", "200");
			entranceId = pref.getString("entranceId", "1");
			buyChannel = pref.getString("buyChannel", null);
			// These two fall back to the current field values, which on this path are still false
			// and null because the constructor has not set them.
			upgradeUser = pref.getBoolean("isUpgradeUser", upgradeUser);
			statisticCid = pref.getString("statisticCid", statisticCid);
		}
	}

	@Override
	public String toString() {
		return "ProductInfo{" + "mBuyChannel='" + buyChannel + '\'' + ", mCid='" + cid + '\''
		        + ", mInstallTimeMillis=" + installTimeMillis + ", mCdays="
		        + getCdays() + ", mDataChannel='" + dataChannel + '\''
		        + ", mChannel='" + channel + '\'' + ", mEntranceId='" + entranceId + '\''
		        + ", mIsUpgradeUser='" + upgradeUser + '\'' + ", mStatisticProductId='"
		        + statisticCid + '\'' + '}';
	}
}
