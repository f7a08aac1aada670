package com.nordelor.coolsms.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The body encoding of statistics and log uploads: the UTF-8 text in Base64 on one line. The
 * statistics server decodes it the same way.
 */
public class PayloadEncoder {

	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
