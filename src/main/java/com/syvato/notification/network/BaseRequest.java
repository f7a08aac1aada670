/*
 * Base for SDK network requests. buildCommonParams assembles the query parameters that every
 * request shares from the SDK's product info and device data. getUrl lets each subclass name its
 * endpoint, and onData and onError forward results to a callback while tolerating a null one.
 */
package com.syvato.notification.network;

import android.content.Context;
import android.text.TextUtils;

import com.syvato.notification.callback.DataCallback;
import com.syvato.notification.sdk.NotificationSdk;
import com.syvato.notification.config.ProductInfo2;
import com.evrotia.commerce.utils.AppUtils;
import com.evrotia.commerce.utils.SystemUtils;

import java.util.HashMap;

public abstract class BaseRequest {
	
	/**
	 * Build common parameters if necessary.
	 * @param context
	 * @return
	 */
	protected HashMap buildCommonParams(Context context) {
		if (context == null) {
			throw new NullPointerException("Context can not be null.");
		}
		
		// Reads the SDK-wide instance; if init was never called, that instance is loaded from
		// preferences on first use.
		ProductInfo2 productInfo = NotificationSdk.getProductInfo();
		HashMap headers = new HashMap();
		headers.put("gzip", "0");
		headers.put("cid", productInfo.getCid());
		headers.put("cversion", "" + AppUtils.getAppVersionCode(context, context.getPackageName()));
		headers.put("local", SystemUtils.getLocal(context));
		if (!TextUtils.isEmpty(productInfo.getBuyChannel())) {
			headers.put("utm_source", productInfo.getBuyChannel());
		}
		headers.put("entrance", productInfo.getEntranceId());
		headers.put("cdays", productInfo.getCdays() + "");
		// Upgrade status is encoded as "1" for upgraded and "2" otherwise, not as a boolean
		// string.
		headers.put("isupgrade", productInfo.isUpgradeUser() ? "1" : "2");
		headers.put("aid", SystemUtils.getAndroidId(context));
		headers.put("pkgname", context.getPackageName());
		
		return headers;
	}
	
	protected abstract String getUrl();
	
	protected void onData(DataCallback callback, Object object) {
		if (callback != null) {
			callback.onData(object);
		}
	}
	
	protected void onError(DataCallback callback, int errorCode, String errorMsg) {
		if (callback != null) {
			callback.onError(errorCode, errorMsg);
		}
	}
}
