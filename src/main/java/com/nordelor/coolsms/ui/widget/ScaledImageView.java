/*
 * Before normal measuring, fills in a layout dimension declared as 0 from the other spec size,
 * using the drawable's intrinsic aspect ratio. Only one axis is rewritten at a time, and the
 * original spec mode is kept.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;

public class ScaledImageView extends KPNetworkImageView {

    public ScaledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        Drawable drawable = getDrawable();
        // With no drawable, a 1x1 size stands in, which gives a 1:1 ratio.
        int w = drawable == null ? 1 : drawable.getIntrinsicWidth();
        int h = drawable == null ? 1 : drawable.getIntrinsicHeight();

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 400x200 drawable with a height spec of 100 gives a width of 400*100/200 =
        // 200. Multiplying before dividing keeps integer precision.
        if (lp.width == 0 && lp.height != 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w * heightSpecSize / h, widthSpecMode);
        } else if (lp.width != 0 && lp.height == 0) {
            // Example: a 400x200 drawable with a width spec of 300 gives a height of 200*300/400 =
            // 150.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h * widthSpecSize / w, heightSpecMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
