/*
 * Hosts a two-page panel inside the compose screen, with image content on page 0 and share items
 * on page 1, in a pager that swaps pages without animation. showPanel inflates the layout, and
 * bindViews builds both page containers, their adapters and the pager adapter, starting on page 0.
 * selectTab switches pages after a short delay and reports the tab back to the
 * ComposeMessageEditor, which stores it in currentIndex through onTabSelected. destroyPanel drops
 * both adapters, so a later showPanel builds them again. Layout methods size the pager and the
 * panel to fill their parent in every orientation.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.ui.widget.NoScrollViewPager;

public class AttachPanel extends ComposePanel {
    private Handler handler = new Handler();
    /**
     * Becomes true at the end of showPanel and false again in destroyPanel.
     */
    protected boolean panelShown = false;
    protected int pageIndex;
    /**
     * Adapter for page 0. It is null after destroyPanel until bindViews recreates it, so
     * countAdView and refreshAttachAdapter need a shown panel.
     */
    protected SmilePanel attachAdapter;
    protected SharePanel tabAdapter;
    /**
     * Must be set through setEditor before selectTab's delayed task runs or isAttachPanelVisible
     * finds the panel visible, because both call into it.
     */
    private ComposeMessageEditor editor = null;
    protected LinearLayout panelView;

    public AttachPanel(ComposeMessageActivity activity, Handler handler, EditText editText, MediaEventListener callback) {
        super(activity, handler, editText, callback);
    }

    public void setEditor(ComposeMessageEditor editor) {
        this.editor = editor;
    }

    /**
     * The pager is resized first. Only when page 0 is current does the content adapter receive the
     * new configuration. The outer panel is resized last.
     */
    public void onConfigurationChanged(Configuration configuration) {
        onOrientationChanged(configuration.orientation);
        if (currentIndex == 1) {
        } else if (currentIndex == 0) {
            attachAdapter.onConfigurationChanged(configuration);
        }
        resizePanel(configuration.orientation);
    }


    public void showPanel() {
        // With no parent given, the inflated root has no layout params until it is attached, which
        // is why resizePanel can create them.
        panelView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.compose_message_attach_panel, null);
        bindViews(panelView);
        updateLayout();
        callback.event(16385, 1, -1, null);
        panelShown = true;
    }

    public View getPanelView() {
        return panelView;
    }

    /**
     * Afterwards attachAdapter is null, so onConfigurationChanged on page 0, countAdView and
     * refreshAttachAdapter must wait for showPanel to rebuild it.
     */
    public void destroyPanel() {
        attachAdapter.destroy();
        attachAdapter = null;
        tabAdapter = null;
        panelShown = false;
    }

    /**
     * Installs a new pager adapter over the containers that bindViews built. It needs bindViews to
     * have run first.
     */
    public void initPages() {
        View[] views = new View[]{contentContainer, bottomContainer};
        tabPositions = new int[]{0, 1};
        setPagerAdapter(views);
    }

    /**
     * Besides answering, a visible panel is closed through the editor, so a true result means the
     * panel has just been closed.
     */
    public boolean isAttachPanelVisible(View panelView) {
        boolean vi = false;
        if (panelView.getVisibility() == View.VISIBLE) {
            vi = true;
            editor.closeAttachPanel();
        }
        return vi;
    }

    protected void onOrientationChanged(int orientation) {
        resizePager(orientation);
    }

    private void bindViews(View panelView) {
        LinearLayout tabContainer = (LinearLayout) panelView.findViewById(R.id.scroll_tab_view);
        viewPager = (NoScrollViewPager) tabContainer.findViewById(R.id.attach_panel_container);
        // A single params instance is shared by both containers, and both fill the pager.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(layoutParams);
        ensureAttachAdapter();
        // bottomContainer has to exist before ensureTabAdapter, because the SharePanel is built
        // with it.
        bottomContainer = new FrameLayout(activity);
        bottomContainer.setLayoutParams(layoutParams);
        ensureTabAdapter();
        View[] views = new View[]{contentContainer, bottomContainer};
        tabPositions = new int[]{0, 1};
        setPagerAdapter(views);
        // Page 0 is current right after binding, matching the pager's first item.
        currentIndex = 0;
    }

    public void selectTab(final int selectedPosition) {
        if (selectedPosition == 0) {
            StatisticsUploader.logSimpleEvent("conver_image");
        } else if (selectedPosition == 1) {
            StatisticsUploader.logSimpleEvent("conver_attach");
        }
        // The switch runs 200 ms later on this panel's own Handler, so currentIndex keeps the old
        // page until the editor calls back onTabSelected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(selectedPosition, false); // hide animation
                editor.setAttachPanelTab(selectedPosition);
            }
        }, 200);// delay
    }

    private void ensureAttachAdapter() {
        if (this.attachAdapter == null) {
            this.attachAdapter = new SmilePanel(this.activity, this);
        }
    }

    private void ensureTabAdapter() {
        // The tab adapter and its ad are created only once, until destroyPanel clears tabAdapter.
        if (this.tabAdapter == null) {
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked list position is first mapped to an item type by the adapter,
                    // and the activity receives that type rather than the raw position.
                    int itemPosition = tabAdapter.getItemType(position);
                    activity.onClickGOShareItem(itemPosition);
                }
            };

            this.tabAdapter = new SharePanel(this.activity, this.bottomContainer, listener);
            activity.initTabAd();
        }
    }

    public void resizePager(int orientation) {
        if (viewPager != null) {
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            // Both orientations give MATCH_PARENT, so the pager fills its parent either way.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(params);
        }
    }

    public void resizePanel(int orientation) {
        if (panelView != null) {
            ViewGroup.LayoutParams params = panelView.getLayoutParams();
            // The params are null while the inflated view is not yet attached to a parent. A new
            // LinearLayout params object is used then, and its height is overwritten just below.
            if (params == null) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            panelView.setLayoutParams(params);
        }
    }

    public SmilePanel getAttachAdapter() {
        return attachAdapter;
    }

    /** Sizes the pager and the panel for the current orientation. */
    public void updateLayout() {
        int orientation = activity.getResources().getConfiguration().orientation;
        resizePager(orientation);
        resizePanel(orientation);
    }

    /** Records the page that selectTab switched to. */
    public void onTabSelected(int tab) {
        currentIndex = tab;
    }

    public com.nordelor.coolsms.compose.face.FaceRelativeLayout getFacePanel() {
        return attachAdapter == null ? null : attachAdapter.getFacePanel();
    }

    /**
     * The pager shows a fixed array of prebuilt views. Each page's key object is the view itself,
     * which is why isViewFromObject compares by identity.
     */
    private void setPagerAdapter(final View[] views) {

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                if (view == obj) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public int getCount() {
                return views.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ViewPager pager = (ViewPager) container;
                // Only detaches the view from the pager. The view stays in the array, so
                // instantiateItem can add it again.
                pager.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views[position];
                ViewPager pager = (ViewPager) container;
                pager.addView(view);
                return view;
            }
        });
    }

    public void refreshTabAd() {
        if (activity != null) {
            activity.initTabAd();
        }
    }

    public void showTabAd() {
        if (activity != null) {
            activity.showTabAd();
        }
    }

    public void countAdView() {
        SharedPreferences pref = SharedPrefsHelper.getCommonPreferences(MmsApp.getApplication().getApplicationContext());
        // The counter is read from shared preferences and incremented. A stored 0 gives 1, which
        // is not below 1, so the counter is written back as 0 and the ad slot is requested. Only a
        // negative stored value takes the first branch.
        int adIndex = pref.getInt("pref_key_ad_2003", 0) + 1;

        if ((adIndex < 1)) {
            pref.edit().putInt("pref_key_ad_2003", adIndex).commit();
        } else {
            pref.edit().putInt("pref_key_ad_2003", 0).commit();
            AdConfig.requestAdSlot(MmsApp.getApplication(), 221, 1, true);
        }
        // The content adapter is notified whichever branch ran, so it must not be null here.
        attachAdapter.onPanelCreated();
    }

    public void refreshAttachAdapter() {
        attachAdapter.onPanelResumed();
    }

}
