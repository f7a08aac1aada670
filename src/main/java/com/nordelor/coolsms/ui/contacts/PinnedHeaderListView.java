/*
 * Draws a floating section header over a ListView in the same way as the expandable variant, but
 * keyed by row position. configureHeaderView subtracts the list's header view count before asking
 * the ListHeaderAdapter for a state and content, so the adapter sees its own positions.
 * ContactsAdapter in this package implements that interface from its section index. The header is
 * drawn over the rows in dispatchDraw; touches are not redirected to it.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	private View pinnedHeaderView;

	private int headerWidth, headerHeight;

	private boolean headerVisible;

	private ListHeaderAdapter adapter;

    /**
     * When true, the header is configured even while list header views are the first visible rows,
     * and the adapter then receives a negative position.
     */
    private boolean showPinnedHeaderForHead = false;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeaderView = view;

		/* 设置顶部悬停的shShadow */
		if (pinnedHeaderView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter that does not implement ListHeaderAdapter makes this cast throw
		// ClassCastException.
		this.adapter = (ListHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeaderView != null) {
			measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = pinnedHeaderView.getMeasuredWidth();
			headerHeight = pinnedHeaderView.getMeasuredHeight();
		}
	}

	/**
	 * 这里会重置上次悬停View的位置 <br/>
	 * TODO : 疑问 为啥 不直接重置pinnedHeaderView.getTop()/bottom()?
	 * 这样就不用每次都getHeaderState和configureHeader了 
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeaderView != null) {
			pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

    public void setShowPinnedHeaderForHead(boolean show) {
        this.showPinnedHeaderForHead = show;
    }

	/**
	 * 重新调整 头的内容（头的数据）
	 * 
	 * @param position
	 *            第一个可见Item的position 
	 */
	public void configureHeaderView(int position) {
		headerVisible = false;
        // Because && binds tighter than ||, the header-view check applies only when
        // showPinnedHeaderForHead is false. A missing header view or adapter returns with the
        // header hidden in every case.
        if (!showPinnedHeaderForHead && position < getHeaderViewsCount() || pinnedHeaderView == null || adapter == null)
			return;

		int state = adapter.getHeaderState(position - getHeaderViewsCount());
		switch (state) {
		// header hidden
		case -1:
		case 0:
			headerVisible = false;
			break;

		// header pinned at the top
		case 1:
			/* 根据adapter中的getHeaderState设置 头 */
			adapter.configureHeader(pinnedHeaderView, position - getHeaderViewsCount());
			if (pinnedHeaderView.getTop() != 0) {
				pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
			}
			headerVisible = true;
			break;

		// header pushed up by the next section
		case 2:
			// A null first child, as in an empty list, leaves the header hidden.
			View tmp = getChildAt(0);
			if (tmp != null) {
				int bottom = tmp.getBottom();

				int headerHeight = pinnedHeaderView.getHeight();

				int y;

				/* bottom 当前可见第一个的item的drawable区域的 底部 (Y)
				 * y == bottom - headerHeight;
				 * （视觉浅显：）第一个可见Item的 底部 与 悬停View的顶部-视觉排掉 重叠后 ，剩余为悬停View部分，
				 * 算得悬停的可见部分的高度（0~headerHeight），就是上移的y轴距离
				 */
				if (bottom < headerHeight)
					y = bottom - headerHeight;
				else
					y = 0;

				/* 配置头之前请一定要设置好 adapter!!!!!!!!!!!!!!!!!!!! */
				adapter.configureHeader(pinnedHeaderView, position - getHeaderViewsCount());
				if (pinnedHeaderView.getTop() != y) {
					// Example: a first row bottom of 20 with a header height of 48 gives y = -28,
					// which lays the header at -28..20.
					pinnedHeaderView.layout(0, y, headerWidth, this.headerHeight + y);
				}

				headerVisible = true;
			}
			break;
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, pinnedHeaderView, getDrawingTime());
		}
	}

	public static interface ListHeaderAdapter {

		public int getHeaderState(int position);

		public void configureHeader(View header, int position);

	}

}
