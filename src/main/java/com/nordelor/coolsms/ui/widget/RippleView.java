/*
 * Wraps a TextView so that its size, touches and drawing are all passed on to a TouchRipple built
 * from a styled ink color. Every constructor must call initAttributes, because onSizeChanged,
 * onTouchEvent, cancelAnimation and onDraw all use ripple without a null check.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.nordelor.coolsms.R;

public class RippleView extends TextView {
    private TouchRipple ripple;

    public RippleView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RippleView,
                defStyle, 0);
        // Index 0 is the first attribute in the RippleView styleable. Opaque black is used when it
        // is unset, and the TypedArray is recycled before the ripple is built.
        final int inkColor = a.getColor(0, 0xff000000);
        a.recycle();

        ripple = new TouchRipple(getContext(), this, null, inkColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ripple.setSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base TextView handles the event first, and its result is passed to the ripple, which
        // decides the final return value.
        boolean r = super.onTouchEvent(ev);
        return ripple.handleTouch(ev, r);
    }

    public void cancelAnimation() {
        ripple.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ripple is not drawn in the layout editor preview.
        if (!isInEditMode()) {
            ripple.draw(canvas);
        }
    }
}
