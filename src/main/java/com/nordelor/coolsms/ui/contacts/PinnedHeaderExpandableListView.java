/*
 * Draws a floating group header over the top of an ExpandableListView. The header view is measured
 * with the list in onMeasure and laid out at the top in onLayout. configureHeaderView then asks
 * the adapter, which must implement ExpandableHeaderAdapter, for the state of the group holding
 * the first visible row. State 1 pins the header at the top, state 2 slides it up as that row's
 * bottom rises, and -1 or 0 hide it. dispatchDraw paints the header after the children so it
 * covers them, and dispatchTouchEvent offers touches inside it to the header first.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class PinnedHeaderExpandableListView extends ExpandableListView {
	/**
	 * Never added as a child; this list only measures, lays out and draws it.
	 */
	private View pinnedHeaderView;
	private int headerWidth, headerHeight;
	private boolean headerVisible;
	private LayoutInflater inflater;
	private ExpandableHeaderAdapter headerAdapter;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeaderView = view;

		if (pinnedHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	/**
	 * Inflated with this list as parent so it gets matching layout params, but it is not attached.
	 */
	public void setPinnedHeaderView(int resource) {
		if (inflater == null) {
			inflater = LayoutInflater.from(getContext());
		}
		setPinnedHeaderView(inflater.inflate(resource, this, false));
	}

	public View getPinnedHeaderView() {
		return pinnedHeaderView;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter that does not implement ExpandableHeaderAdapter makes this cast throw
		// ClassCastException.
		this.headerAdapter = (PinnedHeaderExpandableListView.ExpandableHeaderAdapter) adapter;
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

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pinnedHeaderView != null) {
			pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * headerVisible is cleared first, so every early return leaves the header undrawn. Positions
	 * inside list header views, and rows whose packed position yields no group, keep the header
	 * hidden.
	 */
	public void configureHeaderView(int position) {
		headerVisible = false;
		if (position < getHeaderViewsCount() || pinnedHeaderView == null
				|| headerAdapter == null) {
			return;
		}

		int group = getPackedPositionGroup(getExpandableListPosition(position));
		if (group < 0) {
			return;
		}
		int state = headerAdapter.getHeaderState(group);
		switch (state) {
		// header hidden
		case -1:
		case 0:
			headerVisible = false;
			break;

		// header pinned at the top
		case 1:
			headerAdapter.configureHeader(pinnedHeaderView, group);
			if (pinnedHeaderView.getTop() != 0) {
				pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
			}
			headerVisible = true;
			break;

		// header pushed up by the next group
		case 2:
			final View firstView = getChildAt(0);
			int bottom = firstView.getBottom();
			// This local is the laid-out height and shadows the measured field used in the layout
			// call below. Example: a first child bottom of 30 with a header height of 48 gives y =
			// -18, so the header spans -18..30 and its bottom meets the row's bottom; at a bottom
			// of 48 or more, y stays 0.
			final int headerHeight = pinnedHeaderView.getHeight();
			final int y;
			if (bottom < headerHeight) {
				y = (bottom - headerHeight);
			} else {
				y = 0;
			}
			headerAdapter.configureHeader(pinnedHeaderView, group);
			if (pinnedHeaderView.getTop() != y) {
				pinnedHeaderView.layout(0, y, headerWidth, this.headerHeight + y);
			}
			headerVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible && pinnedHeaderView != null) {
			drawChild(canvas, pinnedHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (pinnedHeaderView != null && headerVisible) {
			Rect bounds = new Rect();
			pinnedHeaderView.getHitRect(bounds);
			if (bounds.contains((int) ev.getX(), (int) ev.getY())) {
				result = pinnedHeaderView.dispatchTouchEvent(ev);
			}
		}
		// Touches outside the header, or not consumed by it, go to the list. Exceptions thrown by
		// the list's own handling are swallowed and reported as not handled.
		if (!result) {
			try {
				result = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * getHeaderState receives a group position and returns -1 or 0 to hide, 1 to pin and 2 to push
	 * up; configureHeader fills the header view for that group.
	 */
	public static interface ExpandableHeaderAdapter {
		public int getHeaderState(int groupPosition);

		public void configureHeader(View header, int groupPosition);
	}
}
