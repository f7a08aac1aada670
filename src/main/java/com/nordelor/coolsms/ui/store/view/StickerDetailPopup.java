/*
 * Full-screen popup that pages through stickers in a ViewPager with a depth transition, one
 * StickerItemView per sticker id. The constructor inflates the layout and adds the optional ad
 * layout. It narrows the pager to a centered 156dp column, forwards touches on the surrounding
 * layout to the pager and posts a jump to the starting page. In mode 1, selecting a page loads its
 * animated drawable through the shared StickerImageCache, while the other attached pages fall back
 * to their still image. dismiss releases the loaders, recycles each item's thumbnail and detaches
 * the ad layout.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.viewpager.transforms.effect.DepthPageTransformer;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.store.AsyncImageLoader;
import com.nordelor.coolsms.ui.store.StoreAdLayout;
import com.nordelor.coolsms.ui.store.sticker.StickerImageCache;

import java.util.Iterator;
import java.util.List;

public class StickerDetailPopup extends PopupWindow {

	private Context context;
	private String[] stickerIds;
	private ViewPager pager;
	private StickerPagerAdapter adapter;
	/**
	 * Raw list cast to DoodleIconModel and indexed in parallel with stickerIds, so it needs at
	 * least as many entries as there are ids, or instantiateItem fails.
	 */
	private List items;
	/**
	 * Only the value 1 turns on the animated-drawable swapping on page selection.
	 */
	private int mode;
	private StickerImageCache dataManager;
	private StoreAdLayout adLayout;
	private LinearLayout container;

	public StickerDetailPopup(Context context, String[] stickerIds, final int position,
			List doodleItems, int mode, StoreAdLayout adLayout) {
		this.context = context;
		this.stickerIds = stickerIds;
		this.items = doodleItems;
		this.mode = mode;
		this.adLayout = adLayout;

		View view = LayoutInflater.from(this.context).inflate(
				R.layout.mainpage_pop_gif, null);
		container = (LinearLayout) view.findViewById(R.id.pop_gif_ly);
		if (adLayout != null) {
			container.addView(adLayout);
		}
		setContentView(view);
		setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		setHeight(LinearLayout.LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A transparent background, so only the inflated layout is visible.
		setBackgroundDrawable(new ColorDrawable(0));
		RelativeLayout pageLayout = (RelativeLayout) view .findViewById(R.id.page_layout);

		// viewPager
		pager = (ViewPager) view.findViewById(R.id.viewpager);
		pager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.sticker_detail_page_margin));
		pager.setPageTransformer(true, new DepthPageTransformer(0.8974359F));
		// Keeps up to three pages on each side attached, so updateGifVisibility can find those
		// pages among the pager's children.
		pager.setOffscreenPageLimit(3);
		dataManager = StickerImageCache.getInstance();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pager.getLayoutParams();
		DisplayUtils.init(context);
		// Centers a 156dp page column; e.g. a 1080px screen at density 3 gives (1080 - 468) / 2 =
		// 306px on each side.
		params.leftMargin = (DisplayUtils.getScreenWidth(this.context)-DisplayUtils.dip2px(156.0F))/2;
		params.rightMargin = params.leftMargin;
		pager.setLayoutParams(params);
		
		// Swipes that land outside the narrow pager still page it, because events on the outer
		// layout are handed to the pager.
		pageLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v,
					MotionEvent event) {
				return StickerDetailPopup.this.pager
						.onTouchEvent(event);
			}
		});
		adapter = new StickerPagerAdapter(this.context, this.stickerIds);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (StickerDetailPopup.this.mode == 1) {
					updateGifVisibility(arg0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Posted so the jump happens after the pager is laid out. When position is 0 the pager is
		// already on that page, so onPageSelected never fires and the GIF is loaded explicitly.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(position, true);

				if (position == 0 && StickerDetailPopup.this.mode == 1) {
					updateGifVisibility(0);
				}
			}

		});

		setAnimationStyle(R.style.stickerDetailStyle);
	}

	/**
	 * Matches pages by getCurPosition rather than child index, because the pager's child order
	 * does not follow page positions. Assumes every child is a StickerItemView.
	 */
	private void updateGifVisibility(int position) {
		int childCount = pager.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			final StickerItemView item = (StickerItemView) pager
					.getChildAt(i);
			int curPosition = item.getCurPosition();
			if (curPosition == position) {
				// 是当前position，显示gif图片
				dataManager.loadIcon(item.getIcon(),
						new AsyncImageLoader.Callback() {

							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
							}

							@Override
							public void onDrawableLoaded(Drawable drawable) {
								// 如果loadgif的时候比较慢的话会有冲突，判断一下
								if (pager.getCurrentItem() == item
										.getCurPosition()) {
									item.setGifVisible(drawable);
								}
							}

							@Override
							public void onLoadFailed() {
							}

						});
			} else {
				// 不在此position，显示emjoi图片
				item.setImgeVisible();
			}
		}
	}

	/**
	 * Shows the popup at the given location if hidden, otherwise dismisses it.
	 */
	public void toggle(View parent, int gravity, int x, int y) {
		if (!isShowing()) {
			showAtLocation(parent, gravity, x, y);
		} else {
			dismiss();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Runs after the window is gone, so no page is still waiting on a loader that is being
		// released.
		dataManager.releaseLoaders();

		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			((DoodleIconModel) iterator.next()).recycleThumb();
		}
		// A view can have only one parent, so detaching the ad layout here lets the same instance
		// be added to a later popup.
		if (adLayout != null) {
			container.removeView(adLayout);
		}
	}

	/**
	 * Builds a new StickerItemView for each position and removes it on destroy. instantiateItem
	 * returns the view itself, which is why isViewFromObject compares by identity.
	 */
	private class StickerPagerAdapter extends PagerAdapter {

		private Context context;
		private String[] ids;

		public StickerPagerAdapter(Context context, String[] ids) {
			this.context = context;
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			StickerItemView view = new StickerItemView(context, position,
					(DoodleIconModel) items.get(position), ids[position]);
			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}
}
