/*
 * Skinned list-screen base that keeps the ThemeManager singleton for subclasses. On destroy it
 * passes the decor view to ResourceReleaser after the base teardown.
 */
package com.nordelor.coolsms.coolsmscom;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.util.ResourceReleaser;

public class BasicSkinListActivity extends BasicListActivity {

    protected ThemeManager theme;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so theme is still null during the base onCreate.
        theme = ThemeManager.getInstance();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FrameLayout frameLayout = (FrameLayout)this.getWindow().getDecorView();
        // Runs after super.onDestroy, so the guard's destroy has already run.
        ResourceReleaser.getInstance().release(frameLayout);
    }

}
