/*
 * Callback that ThemeManager.applyTheme calls with the saved theme name after each successful
 * switch.
 */
package com.nordelor.coolsms.ui.theme;

public interface ThemeListener {
    void onThemeChanged(String newThemeName);
}
