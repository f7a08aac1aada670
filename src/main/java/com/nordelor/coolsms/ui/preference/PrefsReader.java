/*
 * Thin read-only wrapper over the application's default SharedPreferences, returning the stored
 * string for a key or the given default.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsReader {
	private SharedPreferences prefs;

	public PrefsReader(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

}
