package com.evrotia.commerce.ftpupdate;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The preview pictures of the update dialog, as an endless pager: position p shows view
 * p % size, so the caller can start in the middle and swipe either way.
 */
public class BannerAdapter extends PagerAdapter {

	private final List<View> mViews;

	public BannerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews == null || mViews.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position % mViews.size());
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// With fewer than three pictures one view can stand at two positions; it is removed
		// only when instantiateItem moves it.
	}
}
