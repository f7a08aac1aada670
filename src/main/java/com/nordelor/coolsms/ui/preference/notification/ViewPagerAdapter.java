/*
 * Shows a fixed list of prebuilt views as ViewPager pages; each list element serves as both the
 * page view and its key.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    List pages;

    public ViewPagerAdapter(List list) {
        this.pages = list;
    }

    @Override
    public int getCount() {
        return this.pages != null ? this.pages.size() : 0;
    }

    @Override
    public Object instantiateItem(View view, int position) {
        ((ViewPager) view).addView((View) this.pages.get(position), 0);
        return this.pages.get(position);
    }

    @Override
    public void destroyItem(View view, int position, Object obj) {
        ((ViewPager) view).removeView((View) this.pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // An identity check is enough because instantiateItem returns the view itself as the page
        // key.
        return view == obj;
    }
}
