package com.nordelor.coolsms.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ink ripple drawn by a view over its content: a circle in the ink colour grows from the touch
 * point and fades out. The view forwards its size, touches and onDraw canvas.
 */
public class TouchRipple {

    private static final long DURATION = 350;

    private final View view;
    private final Animator.AnimatorListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int inkAlpha;
    private int width;
    private int height;
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;

    /**
     * @param listener told when a ripple starts and ends; may be null
     */
    public TouchRipple(Context context, View view, Animator.AnimatorListener listener, int inkColor) {
        this.view = view;
        this.listener = listener;
        int alpha = Color.alpha(inkColor);
        // A fully opaque ink would hide the text, so it is drawn translucent.
        inkAlpha = alpha == 0xff ? 0x40 : alpha;
        paint.setColor(inkColor);
        paint.setAlpha(inkAlpha);
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Starts a ripple on a touch down; returns the view's own result, or true for a down event. */
    public boolean handleTouch(MotionEvent ev, boolean handled) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(ev.getX(), ev.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
        return handled;
    }

    private void start(float x, float y) {
        cancel();
        centerX = x;
        centerY = y;
        final float maxRadius = (float) Math.hypot(Math.max(x, width - x), Math.max(y, height - y));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                radius = maxRadius * f;
                paint.setAlpha((int) (inkAlpha * (1f - f)));
                view.invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        radius = 0;
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        if (animator != null && radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
