/*
 * A ViewPager whose touch handling cannot throw: both touch callbacks pass to the base pager, and
 * any exception is printed and turned into a return of true.
 */
package com.nordelor.coolsms.ui.pictureviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Starting at true means a failed call reports the event as consumed.
		boolean ret = true;
		try {
			ret = super.onTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Defaulting to true means a failure makes the pager intercept the gesture, so child views
		// stop receiving it.
		boolean ret = true;
		try {
			ret = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


}
