package com.nordelor.coolsms.ui.setupwizard;

import com.nordelor.coolsms.ui.preference.notification.ViewPagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of page views; the same adapter as ViewPagerAdapter.
 */
public class GuidePagerAdapter extends ViewPagerAdapter {

    public GuidePagerAdapter(List pages) {
        super(pages);
    }
}
