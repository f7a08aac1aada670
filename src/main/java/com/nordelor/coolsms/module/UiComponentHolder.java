/*
 * Captures the ThemeManager singleton once at construction and returns that reference afterwards.
 */
package com.nordelor.coolsms.module;

import com.nordelor.coolsms.ui.theme.ThemeManager;

public class UiComponentHolder {

	private ThemeManager themeManager;

	public UiComponentHolder() {
		this.themeManager = ThemeManager.getInstance();
	}

	public ThemeManager getThemeManager() {
		return themeManager;
	}
}
