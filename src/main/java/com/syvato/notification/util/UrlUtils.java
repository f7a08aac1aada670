package com.syvato.notification.util;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

public class UrlUtils {
	public static String appendParams(String url, Map params) {
		if (!TextUtils.isEmpty(url) && params != null) {
			// Keys and values are appended as they are, with no encoding.
			StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') >= 0 ? "&" : "?");
			Set<String> keys = params.keySet();
			for (String key : keys) {
				sb.append(key + "=" + params.get(key) + "&");
			}
			// Removes the last "&", or the added separator when the map is empty, which leaves the URL
			// unchanged.
			sb.deleteCharAt(sb.length() - 1);
			url = sb.toString();
		}

		return url;
	}
}
