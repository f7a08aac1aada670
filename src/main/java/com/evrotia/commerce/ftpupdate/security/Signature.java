package com.evrotia.commerce.ftpupdate.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The X-Auth-Token of a version request: HMAC-SHA256, keyed with the app's secret, over
 * "METHOD\nURI\nQUERY\nBODY", in URL-safe Base64. The version server checks it the same way.
 */
public class Signature {

	public static String sign(String method, String uri, String secret, String query, String body) {
		String text = method + "\n" + uri + "\n" + (query == null ? "" : query) + "\n" + (body == null ? "" : body);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes("UTF-8"), "HmacSHA256"));
			return Base64.encodeBase64URLSafeString(mac.doFinal(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (InvalidKeyException e) {
			return "";
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
