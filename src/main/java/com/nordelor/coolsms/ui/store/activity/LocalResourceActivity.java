/*
 * Hosts the user's downloaded themes and stickers as two swipeable tabs under a shared top panel.
 * onCreate inflates the layout, looks up the views, then builds the pager, which depends on the
 * views already being found. The back button closes the screen and reports through the result code
 * which tab was showing.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.store.adaptar.ThemePagerAdapter;
import com.nordelor.coolsms.ui.store.fragment.LocalStickerFragment;
import com.nordelor.coolsms.ui.store.fragment.ThemeFragment;

import java.util.ArrayList;

public class LocalResourceActivity extends BasicSkinActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ThemePagerAdapter pagerAdapter;
    private ArrayList fragments;

    private CommonTopPanel topPanel;
    private ImageView backButton;
    /**
     * Set to the activity itself in onCreate before setupPager runs, because setupPager reads the
     * indicator colour through it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_resource_activity);
        context = this;
        initViews();
        setupPager();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Must run before setupPager, which dereferences every view found here.
     */
    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.local_theme_tablayout);
        viewPager = (ViewPager) findViewById(R.id.local_viewpager);
        topPanel = (CommonTopPanel) findViewById(R.id.local_resource_top);
        backButton = (ImageView) findViewById(R.id.top_panel_back_view);
    }

    private void setupPager() {
        // The order of this list fixes the tab positions: index 0 is the theme list and index 1
        // the sticker list, and the back button's result depends on that.
        fragments = new ArrayList();
        fragments.add(new ThemeFragment());
        fragments.add(new LocalStickerFragment());
        pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Called after the adapter is set so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundResource(R.drawable.cooltheme_top_panel);
        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.white));
        String resourceTitle = getResources().getString(R.string.mine_resource)
                + " & "
                + getResources().getString(R.string.coolsticker_sticker_name);
        topPanel.setTitle(resourceTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // result tells the caller which tab was open: 0 themes, 1 stickers
                if (viewPager.getCurrentItem() == 0) {
                    LocalResourceActivity.this.setResult(0);
                } else {
                    LocalResourceActivity.this.setResult(1);
                }
                LocalResourceActivity.this.finish();
            }
        });
    }

}
