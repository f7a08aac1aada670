// Stand-in: replaces the ripple drawable of the material widget library that the store copied.
package com.nordelor.coolsms.ui.store.material.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the material widget library's ripple: draws the wrapped background and, while a
 * touch lasts, a translucent circle that grows from the touch point over RIPPLE_DURATION ms.
 */
public class RippleDrawable extends Drawable {

    private static final long RIPPLE_DURATION = 250;
    private static final int RIPPLE_COLOR = 0x33000000;

    private Drawable backgroundDrawable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    private long startTime = -1;

    private RippleDrawable(Drawable background) {
        backgroundDrawable = background;
        paint.setColor(RIPPLE_COLOR);
    }

    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    /** Time to hold a click back so the ripple shows. */
    public long getClickDelay() {
        // Always the full duration here; the library's delay depends on its delay-click setting
        // and the ripple's state.
        return RIPPLE_DURATION;
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                startTime = SystemClock.uptimeMillis();
                invalidateSelf();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the ripple at once here, with no release animation
                // as in the library.
                cancel();
                break;
            default:
                break;
        }
        return false;
    }

    public void cancel() {
        startTime = -1;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        if (startTime >= 0) {
            Rect bounds = getBounds();
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) RIPPLE_DURATION);
            float radius = progress * Math.max(bounds.width(), bounds.height());
            canvas.drawCircle(touchX, touchY, radius, paint);
            if (progress < 1f) {
                invalidateSelf();
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        private Drawable background;

        /**
         * Both constructors ignore their arguments, so colour and duration stay fixed; the
         * library's builder reads them from the style and attributes.
         */
        public Builder(Context context, int styleResId) {
        }

        public Builder(Context context, AttributeSet attrs, int defStyle, int styleResId) {
        }

        public Builder backgroundDrawable(Drawable drawable) {
            background = drawable;
            return this;
        }

        public RippleDrawable build() {
            return new RippleDrawable(background);
        }
    }
}
