/*
 * Turns the horizontal Slider on its side by swapping width and height while measuring and sizing,
 * rotating the canvas before drawing, and mapping touches back into the slider's horizontal frame.
 */
package com.nordelor.coolsms.ui.store.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSlider extends Slider {
    public VerticalSlider(Context context) {
        super(context);
    }

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSlider(Context context, AttributeSet attrs, int defStyle,
                          int layoutResId) {
        super(context, attrs, defStyle, layoutResId);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        // The parent gets the swapped size, so its track length runs along this view's height.
        super.onSizeChanged(h, w, oldH, oldW);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {

        // Together with the translate, this maps a slider point (a, b) to screen (b, height − a),
        // which puts the slider's start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Inverse of the draw transform: with height 200, a touch at screen (10, 150) becomes
        // slider point (50, 10).
        event.setLocation(getHeight() - event.getY(), event.getX());

        return super.onTouchEvent(event);
    }
}
