/*
 * LinearLayout used as a root view that can switch its children's drawing cache on and off.
 * buildChildrenDrawingCache turns on drawing children with the cache and registers the view with
 * DrawingCacheHelper, each at most once. destroyChildrenDrawingCache unregisters it and clears the
 * flag, so a later build registers it again.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nordelor.coolsms.ui.drawingcache.DrawingCacheHost;
import com.nordelor.coolsms.ui.drawingcache.DrawingCacheHelper;

public class MainContainerView extends LinearLayout implements DrawingCacheHost {

    private boolean drawingCacheEnabled;
    private boolean cacheRegistered;

    public MainContainerView(Context context) {
        super(context);
    }

    public MainContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        // Keeps drawingCacheEnabled in step with every call, including calls from outside, so
        // buildChildrenDrawingCache does not enable the cache twice.
        this.drawingCacheEnabled = enabled;
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    public void buildChildrenDrawingCache() {
        if (!drawingCacheEnabled) {
            // Turn on drawing cache
            setChildrenDrawnWithCacheEnabled(true);
        }

        // Register drawing cache
        if (!cacheRegistered) {
            // Guarded by cacheRegistered, so repeated builds attach only once.
            DrawingCacheHelper.attach(this);
            cacheRegistered = true;
        }
    }

    @Override
    public void destroyChildrenDrawingCache() {
        // Release drawing cache
        cacheRegistered = false;
        // Detaches without checking cacheRegistered, and leaves children drawn with the cache
        // still on, so the next build only attaches again.
        DrawingCacheHelper.detach(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

}
