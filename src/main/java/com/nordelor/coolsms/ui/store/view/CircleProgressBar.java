/*
 * Draws a round progress indicator: a white outer disk, a disk in the sector background colour
 * inset by outLineWidth, and a pie sector that fills clockwise from the top as progress rises to
 * 100. With drawTip on and progress at 98 or more, draw also animates a check mark in the
 * background colour. Each frame it moves the tip fields a few pixels and calls invalidate to
 * request the next frame. resetFinishTip zeroes those fields so the animation starts over.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private Paint paint;

    private int progress;

    private int radius;

    private int sectorRadius;

    private int sectorBackgroundColor;

    private int sectorColor;

    private int outLineWidth = 8;

    private int inLineWidth = 10;

    private boolean drawTip = false;

    /**
     * tipX and tipY grow the first, down-right stroke of the check; tipEndX and tipEndY grow the
     * second, up-right stroke once the first is done.
     */
    int tipX = 0;

    int tipY = 0;

    int tipEndX = 0;

    int tipEndY = 0;

    private int step = 1;

    public CircleProgressBar(Context context) {
        super(context);
        paint = new Paint();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
    }

    @Override
    public void draw(Canvas mCanvas) {
        super.draw(mCanvas);
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        boolean x1 = false;

        paint.setColor(0xffffffff);
        // The radius comes from the width only, so a view taller than it is wide leaves space
        // above and below the circle.
        radius = getWidth() / 2;
        paint.setAntiAlias(true);
        mCanvas.drawCircle(x, y, radius, paint);    // 白色外圈画笔

        paint.setColor(sectorBackgroundColor);  //外圈画笔
        radius = radius - outLineWidth;
        mCanvas.drawCircle(x, y, radius, paint);

        // With width 200 and the default widths, the radii are 100 for the white disk, 92 for the
        // inner disk and 82 for sectorRadius.
        sectorRadius = radius - inLineWidth;
        paint.setColor(sectorColor);  //扇型区域画笔
        // The arc starts at 270 degrees, the top, and sweeps progress × 3.6 degrees: progress 25
        // covers a quarter and 100 the full circle.
        RectF rectF = new RectF(x - sectorRadius, y - sectorRadius, x + sectorRadius, y + sectorRadius);

        //绘制一个扇形，从顶部开始计算,顺时针为正
        mCanvas.drawArc(rectF, 270, (float) (getmProgress() * 3.6), true, paint);

        int startX = x - getWidth() / 5;
        step = 4;

        // draw the finish tip
        if (drawTip && getmProgress() >= 98) {
            paint.setColor(sectorBackgroundColor);
            paint.setStrokeWidth(15);

            // With sectorRadius 82 the limit is 27, so tipX runs 4, 8, …, 28 and the first stroke
            // takes seven frames.
            if (tipX < sectorRadius / 3) {
                tipX += step;
                tipY += step;
            }
            mCanvas.drawLine(startX, y, tipX + startX, tipY + y, paint);

            // On the first pass the first stroke is snapped to exactly 27 and the second stroke
            // starts from there. That stroke then grows by 4 per frame until tipEndX passes
            // sectorRadius − 10.
            if (tipX >= sectorRadius/ 3 && tipEndX <= sectorRadius - 10) {
                if (tipEndX == 0) {
                    tipY = sectorRadius / 3;
                    tipX = sectorRadius / 3;
                    tipEndX = tipX;
                    tipEndY = tipY;
                    tipX += 1;
                    tipY += 1;
                }
                tipEndX += step;
                tipEndY -= step;
            } else {
                // x1 marks a frame in which the second stroke does not grow, either because the
                // first stroke is unfinished or because the second is complete.
                x1 = true;
            }

            // The second stroke is drawn while it grows and after it is complete, but not while
            // the first stroke is still growing.
            if (tipEndX > sectorRadius - 10 || !x1) {
                mCanvas.drawLine((float) (tipX + startX - 8.5), tipY + y, tipEndX + startX, tipEndY + y, paint);
            }

            // Requests another frame, which is what moves the animation forward.
            invalidate();
        }

    }

    /**
     * Synchronized, and it invalidates so the new value is drawn.
     */
    public synchronized void setProgress(int pro) {
        progress = pro;
        invalidate();
    }


    public int getmProgress() {
        return progress;
    }

    public void setSectorBackgroundColor(int color) {
        this.sectorBackgroundColor = color;
    }

    public void setSectorColor(int color) {
        this.sectorColor = color;
    }

    public void setmRadius(int radius) {
        this.radius = radius;
    }

    public void setmSectorRadius(int sectorRadius) {
        this.sectorRadius = sectorRadius;
    }

    public void setInLineWith(int width) {
        inLineWidth = width;
    }

    public void setOutLineWith(int width) {
        outLineWidth = width;
    }

    public void setDrawTip(boolean drawTip) {
        this.drawTip = drawTip;
    }

    public void resetFinishTip() {
        tipEndX = 0;
        tipEndY = 0;
        tipX = 0;
        tipY = 0;
    }

}
