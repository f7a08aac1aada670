/*
 * A FrameLayout that passes its own size changes on to a list of LayoutUtils.SizeChangeListener
 * objects, so other compose components can react when this view is resized. Each listener is
 * registered at most once and is called in registration order, after the superclass has handled
 * the change.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nordelor.coolsms.util.LayoutUtils;

import java.util.ArrayList;

public class ComposeMainView extends FrameLayout {

    /**
     * Untyped list created by every constructor through initialize, so it is never null after
     * construction.
     */
    private ArrayList sizeChangeListeners = null;

    public ComposeMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public ComposeMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ComposeMainView(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        sizeChangeListeners = new ArrayList();
    }

    public void setSizeChangeListener(LayoutUtils.SizeChangeListener listener) {
        // A null listener is ignored, and a listener already in the list is not added a second
        // time.
        if (listener != null) {
            if (!sizeChangeListeners.contains(listener)) {
                sizeChangeListeners.add(listener);
            }
        }
    }

    public void removeSizeChangeListener(LayoutUtils.SizeChangeListener listener) {
        sizeChangeListeners.remove(listener);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
         super.onSizeChanged(w, h, oldw, oldh);
        int i = 0;
         // size() is read on every pass, so a listener added during dispatch is also called in the
         // same pass.
         while (i < sizeChangeListeners.size()) {
            ((LayoutUtils.SizeChangeListener) sizeChangeListeners.get(i)).onSizeChanged(this, w, h, oldw, oldh);
             i++;
         }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
