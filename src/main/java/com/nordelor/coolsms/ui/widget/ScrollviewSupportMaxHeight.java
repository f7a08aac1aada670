/*
 * Measures its children, then reports the spec width and a height capped at maxHeight whenever the
 * parent does not force an exact height. onMeasure must measure children first, because
 * measureHeight reads the child's measured height.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.nordelor.coolsms.util.DensityUtil;

/**
 * 当高度超出设置的最大高度时，固定高度为最大高度
 */
public class ScrollviewSupportMaxHeight extends ScrollView {

	/**
	 * The constructor replaces this default with 150 dip converted to pixels. setMaxHeight stores
	 * its argument unconverted, and it is compared with pixel heights.
	 */
	private int maxHeight = 150;

	public ScrollviewSupportMaxHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxHeight = DensityUtil.dipToPx(context, 150f);
	}

	private int measureWidth(int widthMeasureSpec) {
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		return MeasureSpec.getSize(widthMeasureSpec);
	}

	private int measureHeight(int heightMeasureSpec) {
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);
		// 如果specMode = EXACTLY则直接返回specSize
		if (specMode != MeasureSpec.EXACTLY) {
			int height = specSize;
			int childCount = getChildCount();
			// The child's measured height is used only when there is exactly one child. Otherwise
			// the spec size is the candidate. Example: with a cap of 300px, a 500px child gives
			// 300 and a 120px child gives 120.
			if (childCount == 1) {
				View child = getChildAt(0);
				height = child.getMeasuredHeight();
			}
			// 如果获得的测量尺寸小于最大高度 则返回测量尺寸
			if (height < maxHeight) {
				specSize = height;
			} else {
				// 如果获得的测量尺寸大于或等于最大高度 则返回最大高度
				specSize = maxHeight;
			}
		}
		return specSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

}
