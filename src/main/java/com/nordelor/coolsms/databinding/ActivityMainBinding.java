/*
 * Holds the drawer and content frame views looked up by id in an inflated activity_main root, plus
 * the ThemeManager variable; bind only looks views up, so a root lacking an id leaves that field
 * null.
 */
package com.nordelor.coolsms.databinding;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;

/**
 * The views of layout activity_main and its variable themeManager, bound by
 * {@link DataBindingUtil#setContentView}.
 */
public class ActivityMainBinding {

    public final DrawerLayout drawerLayout;
    public final FrameLayout contentMain;
    private ThemeManager themeManager;

    private ActivityMainBinding(View root) {
        drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        contentMain = (FrameLayout) root.findViewById(R.id.content_main);
    }

    public static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding(root);
    }

    /**
     * The root is the drawer found by id, not the view that was passed to bind.
     */
    public View getRoot() {
        return drawerLayout;
    }

    public ThemeManager getThemeManager() {
        return themeManager;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }
}
