/*
 * An image view that can glide from its current image matrix to a new one instead of jumping.
 * setAnimationImageMatrix starts a 250 ms matrix animation and invalidates; each onDraw then
 * samples that animation at the current time and applies its matrix until the animation ends.
 * Animation must be enabled first, which also creates the Transformation that the draw step writes
 * into.
 */
package com.nordelor.coolsms.ui.pictureviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.nordelor.coolsms.bigmms.media.photoview.PhotoView;
import com.nordelor.coolsms.ui.animation.MatrixAnimation;

public class RotatableImageView extends PhotoView{

    private boolean animationEnabled = false;
    /**
     * Set when an animation starts and cleared only by a draw that finds the animation ended, so
     * it can stay true for a frame past the end.
     */
    private boolean animationRunning = false;
    private MatrixAnimation imageAnimation = null;
    private Transformation transformation = null;
    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnable(boolean enable) {
        animationEnabled = enable;
        // The Transformation is created once and kept after disabling, so onDraw never sees it
        // null while animationEnabled is true.
        if (animationEnabled && transformation == null) {
            transformation = new Transformation();
        }
    }

    public boolean isAnimationEnable() {
        return animationEnabled;
    }

    public void setAnimationImageMatrix(Matrix newMatrix) {
        if (animationEnabled) {
            animationRunning = true;
            if (imageAnimation == null) {
                // One animation object is reused, and later calls only reset its endpoints.
                imageAnimation = new MatrixAnimation(getImageMatrix(), newMatrix);
                imageAnimation.setDuration(250);
            }

            // The start is the matrix shown right now, so a call made mid-animation continues from
            // the in-between frame.
            imageAnimation.setFromMatrix(getImageMatrix());
            imageAnimation.setToMatrix(newMatrix);
            imageAnimation.start();
            invalidate();

        }
    }

    public boolean isAnimationRunning() {
        return animationRunning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animationEnabled) {
            if (imageAnimation != null && !imageAnimation.hasEnded()) {
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                imageAnimation.getTransformation(currentTime, transformation);
                // When the sampled matrix already matches, nothing changes on screen, so another
                // frame is requested explicitly to keep sampling.
                if (transformation.getMatrix().equals(getImageMatrix())) {
                    invalidate();
                } else {
                    setImageMatrix(transformation.getMatrix());
                }
            } else {
                animationRunning = false;
            }
        }
    }
}
