/*
 * Copies the current theme's bubble text, date, name and link colors into a preference store and
 * records the theme number. applyColors first removes the background color key, then stores each
 * color's default state from ThemeManager; apply then writes CachedPrefStore.theme under mTheme.
 * Any exception is printed and swallowed, so a failure part way leaves the earlier keys written
 * and mTheme not updated.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public class ThemeColorApplier {
	public static void apply(AbstractPrefStore store, Context context) {
		try {
			applyColors(store, context);
			
			store.putInt("mTheme", CachedPrefStore.theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void applyColors(AbstractPrefStore store, Context context) {
		//修改背景
		store.remove("mBgColor");
		
		//修改内容字体颜色
		store.putInt("mReceiveFontColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_received_text_color).getDefaultColor());
		store.putInt("mSendFontColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_sent_text_color).getDefaultColor());
		store.putInt("mDateFontColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_date_text_color).getDefaultColor());
		store.putInt("mReceiveMsgHyperlinkColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_received_link_color).getDefaultColor());
		store.putInt("mSendMsgHyperlinkColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_sent_link_color).getDefaultColor());
		store.putInt("mNameFontColor", ThemeManager.getInstance().getColorStateList(R.color.cooltheme_bubble_name_text_color).getDefaultColor());
	}
}
