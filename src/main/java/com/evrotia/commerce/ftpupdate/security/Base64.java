package com.evrotia.commerce.ftpupdate.security;

/**
 * URL-safe Base64 without padding or line breaks, for the "device" query parameter.
 */
public class Base64 {

	public static String encodeBase64URLSafeString(byte[] data) {
		if (data == null) {
			return null;
		}
		return android.util.Base64.encodeToString(data,
				android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
	}
}
