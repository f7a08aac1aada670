/*
 * Process-wide instance of the XML-backed preferences in custom_preference.xml, created lazily
 * under a lock so concurrent first calls build it once; only the first caller's context is used.
 */
package com.nordelor.coolsms.preference;

import android.content.Context;

import com.nordelor.coolsms.ui.preference.XmlPrefsFile;

public class CustomPreference extends XmlPrefsFile {
	private static CustomPreference instance;
	private static Object lock = new Object();

	private CustomPreference(Context cxt) {
		super(cxt);
	}

	public static CustomPreference getInstance(Context cxt) {
		synchronized (lock) {
			if (null == instance) {
				instance = new CustomPreference(cxt);
			}
			return instance;
		}
	}

	@Override
	protected String getFileName() {
		return "custom_preference.xml";
	}
}
