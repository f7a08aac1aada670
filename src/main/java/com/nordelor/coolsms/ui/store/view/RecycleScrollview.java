/*
 * A ScrollView that takes a touch gesture away from its children once the finger has moved
 * vertically farther than the system touch slop. Child views that consume touches therefore still
 * let the page scroll.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class RecycleScrollview extends ScrollView {
    private int downX;

    private int downY;

    private int mTouchSlop;

    public RecycleScrollview(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public RecycleScrollview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public RecycleScrollview(Context context, AttributeSet attributeSet, int flag) {
        super(context, attributeSet, flag);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates are used, so the distance is not changed by the content
                // scrolling under the finger.
                downX = (int) e.getRawX();
                downY = (int) e.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int moveY = (int) e.getRawY();
                // Only vertical travel counts: with a slop of 16 px, a down at y 300 and a move to
                // 317 differ by 17, so the gesture is intercepted.
                if (Math.abs(moveY-downY) > mTouchSlop) {
                    return true;
                }
            }
            // A move within the slop falls through to here and leaves the decision to ScrollView.
            default:
                break;
        }
        return super.onInterceptTouchEvent(e);
    }
}
