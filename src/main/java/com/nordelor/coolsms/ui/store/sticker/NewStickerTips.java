/*
 * Keeps one lazily created instance that remembers whether a new sticker should be flagged in the
 * store. The flag is stored as a boolean in the "new_theme_tips_preferences" file through the
 * application context, so it survives restarts and is shared by all callers. setEnabled(false)
 * also resets the stored flag.
 */
package com.nordelor.coolsms.ui.store.sticker;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.MarketLinks;
import com.nordelor.coolsms.ui.SharedPrefsHelper;

/**
 * <br>功能详细描述: new sticker tips for go store.
 */
public class NewStickerTips {
	/**
	 * Built once, when the class is loaded, from the sticker host.
	 */
	public static final String screenshotDir = MarketLinks.getHostForSticker() + "soft/gosms/themeshop/screenshot";        // 截图地址
	public static int tipsVersion = 1;

	private static NewStickerTips instance = null;

	private boolean dirty = false;

	private boolean enabled = true;

	private Context context;

	private NewStickerTips() {
		context = MmsApp.getApplication();
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static NewStickerTips getInstance() {
		if(instance == null){
			instance = new NewStickerTips();
		}
		return instance;
	}

	public void setHasNewSticker(boolean bool){
		SharedPreferences prefs = SharedPrefsHelper.getPreferences(context, "new_theme_tips_preferences");
		// commit writes synchronously, so a following getHasNewSticker sees the new value.
		prefs.edit().putBoolean("pref_key_has_new_sticker", bool).commit();
	}

	public boolean getHasNewSticker(){
		SharedPreferences prefs = SharedPrefsHelper.getPreferences(context, "new_theme_tips_preferences");
		// Returns false when the flag has never been written.
		return prefs.getBoolean("pref_key_has_new_sticker", false);
	}

	/**
	 * Turning the tip off also clears the stored new-sticker flag, so the badge stays hidden.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			setHasNewSticker(false);
		}
	}

}
