/*
 * Reads notification and popup switches from NotifyPrefs and the default shared preferences. The
 * status-bar and popup checks treat a null context or unset preference as enabled.
 */
package com.nordelor.coolsms.net;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;

public class AccountSettings {
	public static boolean isStateBarEnabled(Context context)
	{
		// Without a context the status bar counts as enabled.
		if (context == null){
			return true;
		}
		NotifyPrefs notifyPrefs = NotifyPrefs.getInstance();
		return notifyPrefs != null ? notifyPrefs.getBoolean("pref_key_state_bar", true) : true;
	}
	
	/**
	 * Whether a new message of the conversation may pop up: the popup setting is on, and a
	 * one-person conversation follows that contact's own status-bar setting, else the global one.
	 */
	public static boolean isAllowedNotify(Context context, Conversation conversation) {
		NotifyPrefs notifyPrefs = NotifyPrefs.getInstance();
		String[] addresses = conversation != null ? conversation.getAddresses() : null;
		// Sets the phone on the shared NotifyPrefs instance, and it stays set after return; zero
		// or several addresses, or no conversation, set it to null.
		notifyPrefs.setCurrentPhone(addresses != null && addresses.length == 1 ? addresses[0] : null);
		return isPopupMessageEnabled(context, true) && notifyPrefs.getBoolean("pref_key_state_bar", true);
	}

	/**
	 * Lookup order is the NotifyPrefs value under notifyPropName, then the default shared
	 * preference under defaultPrefKey, then defaultConfig; a null notifyPropName returns
	 * defaultConfig directly.
	 */
	public static String resolveSetting(Context context, String notifyPropName,
			String defaultConfig, String defaultPrefKey,
			boolean isGroupNotify) {
		String notifyConfig = defaultConfig;
		if (notifyPropName != null) {
			NotifyPrefs prefs = NotifyPrefs.getInstance();
			String value = prefs.getString(notifyPropName, null);
			if (value != null) {
				notifyConfig = value;
			} else {
				notifyConfig = PreferenceManager.getDefaultSharedPreferences(
						context).getString(defaultPrefKey, defaultConfig);
			}
		}
		return notifyConfig;
	}
	
	public static String getGroupKey(Context context)
	  {
	    return "group";
	  }
	
	public static boolean isPopupMessageEnabled(Context context, boolean paramBoolean)
	  {
	    boolean isPopup = true;
	    // Without a context popups count as enabled.
	    if (context != null)
	      isPopup = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_popup_msg", true);
	    return isPopup;
	  }
}
