/*
 * Draws the drawable through a matrix built from two parts: baseMatrix fits and centres the
 * drawable in the view's size minus padding, and suppMatrix holds the user's zoom, drag and
 * rotation on top of it. A ScaleGestureDetector and a GestureDetector change only suppMatrix, and
 * applyMatrix then combines the two into drawMatrix, installs it and reports the drawable's
 * on-screen rectangle to the listener. A new drawable or a new view size rebuilds baseMatrix and
 * discards the user's changes.
 */
package com.nordelor.coolsms.bigmms.media.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its drawable to the view and lets the user zoom (pinch, double tap),
 * drag and rotate it. Scale 1 is the fitted size.
 */
public class PhotoView extends ImageView {

    /**
     * Default zoom bounds relative to the fitted size; double tap zooms to half of maxScale, which
     * is 1.5 with these values.
     */
    private static final float DEFAULT_MAX_SCALE = 3.0f;
    private static final float DEFAULT_MIN_SCALE = 1.0f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * User transform applied after baseMatrix; getScale reads the zoom from this matrix alone, so
     * scale 1 means the fitted size.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Shared RectF that getDisplayRect overwrites on each call, so every caller gets back the same
     * object.
     */
    private final RectF displayRect = new RectF();
    private float minScale = DEFAULT_MIN_SCALE;
    private float maxScale = DEFAULT_MAX_SCALE;
    /**
     * Running total of setRotationBy turns, cleared by reset and update; the actual rotation lives
     * in suppMatrix.
     */
    private float rotation = 0;
    private PhotoViewHelper.OnMatrixChangeListener matrixChangeListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The call goes to super because this class's setScaleType override ignores every type;
        // that keeps MATRIX, so setImageMatrix takes effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float target = getScale() * factor;
                // A step that would leave the minScale to maxScale range is dropped rather than
                // clamped. Returning true still consumes it, so the detector measures the next
                // factor from this event. For example, at scale 2.8 with factor 1.2 the target
                // 3.36 exceeds 3 and nothing changes.
                if (target > maxScale || target < minScale) {
                    return true;
                }
                // Scaling about the pinch focus keeps the point between the fingers still on
                // screen.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging works only while zoomed in; at the fitted size scrolls are swallowed
                // and the picture stays put.
                if (getScale() > 1.0f) {
                    // distanceX and distanceY are the last position minus the new one, so the
                    // negated values move the picture with the finger.
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between two scales. Below half of maxScale it zooms to that value about
                // the tap point (1.5 with the default 3); otherwise it returns to the fitted scale
                // about the view's centre.
                if (getScale() < maxScale / 2) {
                    setScale(maxScale / 2, e.getX(), e.getY());
                } else {
                    setScale(1.0f);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drawable the view behaves as a plain ImageView and the detectors are never fed.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (getParent() != null) {
            // While zoomed in, or during a multi-finger gesture, the parent is asked not to
            // intercept, so drags pan the picture instead of scrolling the container; at scale 1
            // with one finger the parent may take the events.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.0f || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The matrix does the scaling.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any new drawable refits the picture and clears zoom, drag and rotation; onSizeChanged
        // does the same for a new size.
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    /**
     * Length of the matrix's first column, which stays equal to the zoom factor under rotation.
     * Turned 90 degrees at zoom 2, the entries are MSCALE_X 0 and MSKEW_Y 2, which gives 2.
     */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public void setScale(float scale) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void setScale(float scale, float focusX, float focusY) {
        // Derives the relative factor from the current scale: going from 1.5 back to 1 posts a
        // factor of about 0.667. Unlike pinch zooming, this path checks no bounds.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    public float getMinimumScale() {
        return minScale;
    }

    public void setMinimumScale(float minimumScale) {
        minScale = minimumScale;
    }

    public float getMaximumScale() {
        return maxScale;
    }

    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    /** Turns the picture by degrees about the view's centre. */
    public void setRotationBy(float degrees) {
        // Java's remainder keeps the sign, so the total stays strictly between -360 and 360. For
        // example, 270 + 180 gives 90, and -90 - 300 gives -30.
        rotation = (rotation + degrees) % 360;
        suppMatrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    /** Back to the fitted, unrotated picture. */
    public void reset() {
        rotation = 0;
        suppMatrix.reset();
        applyMatrix();
    }

    public void setOnMatrixChangeListener(PhotoViewHelper.OnMatrixChangeListener listener) {
        matrixChangeListener = listener;
    }

    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's intrinsic bounds through the combined matrix, giving where the
        // picture sits in view coordinates after fitting, zoom and drag; for a rotation the result
        // is the bounding box.
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    private void update() {
        if (baseMatrix == null) {
            // Called from ImageView's constructor, before this view's fields exist.
            return;
        }
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // Without a drawable, a laid-out view or a positive intrinsic size, baseMatrix stays
        // identity and the drawable is drawn at its own size until a later update.
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales uniformly to fit inside the area and centres the result: a 2000x1000
            // picture in a 1000x1000 area is halved and placed 250 pixels down.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        suppMatrix.reset();
        rotation = 0;
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so gesture focus points and translations
        // are in view coordinates, not drawable ones.
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
        if (matrixChangeListener != null) {
            RectF rect = getDisplayRect();
            if (rect != null) {
                matrixChangeListener.onMatrixChanged(rect);
            }
        }
    }
}
