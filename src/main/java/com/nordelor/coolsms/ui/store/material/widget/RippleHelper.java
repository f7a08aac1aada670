/*
 * Gives a view a ripple background and holds back its click callback until the ripple has played.
 * initialize may replace the view's background with a RippleDrawable that keeps the old background
 * beneath it, and handleTouch forwards touch events to that drawable. onClick either calls run at
 * once or posts this helper on the view's handler for the drawable's click delay. run then passes
 * the click to the listener from setClickListener, and cancelRipples stops ripples across a whole
 * view tree.
 */
package com.nordelor.coolsms.ui.store.material.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.store.material.drawable.RippleDrawable;
import com.nordelor.coolsms.ui.store.material.util.BackgroundSetter;

public final class RippleHelper implements android.view.View.OnClickListener,
        Runnable {

    /**
     * Set by initialize and read by handleTouch, onClick and run, so initialize must be called
     * before any of them.
     */
    private View view;

    private android.view.View.OnClickListener clickListener;

    /**
     * True while a delayed run is posted, so repeated clicks during one ripple queue only one
     * callback.
     */
    private boolean pending = false;

    public void initialize(View view, Context context, AttributeSet attrs,
                           int defStyle, int layoutResId) {
        // In layout-editor previews nothing is set up and view stays unassigned.
        if (view.isInEditMode()) {
            return;
        }
        this.view = view;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RippleView, defStyle, layoutResId);

        // Index 1 is read as a resource id; the boolean at index 0 is only consulted when this id
        // is 0.
        int backgroundResId = a.getResourceId(1, 0);

        RippleDrawable drawable = null;

        if (backgroundResId != 0) {
            drawable = new RippleDrawable.Builder(context, backgroundResId)
                    .backgroundDrawable(resolveBackground(this.view))
                    .build();

        } else if (a.getBoolean(0, false)) {
            // With no resource id but index 0 true, the ripple is built from the same attributes
            // and style the view was inflated with.
            drawable = new RippleDrawable.Builder(context, attrs, defStyle, layoutResId)
                    .backgroundDrawable(resolveBackground(this.view))
                    .build();
        }

        // Recycled only after both reads, since a TypedArray can't be read once returned.
        a.recycle();

        if (drawable != null) {
            BackgroundSetter.setBackground(this.view, drawable);
        }
    }

    /**
     * Returns the drawable to keep beneath the ripple; an existing RippleDrawable is unwrapped to
     * its inner background, so a second initialize does not nest one ripple inside another.
     */
    private Drawable resolveBackground(final View view) {
        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof RippleDrawable) {
            drawable = ((RippleDrawable) drawable).getBackgroundDrawable();
        }
        return drawable;
    }

    public void setClickListener(
            final android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean handleTouch(final MotionEvent event) {
        final Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            return ((RippleDrawable) background).onTouch(view, event);
        }
        return false;
    }

    @Override
    public void onClick(final View view) {
        final Drawable background = this.view.getBackground();
        // A background that is not a RippleDrawable gives a zero delay, which sends the click
        // straight to run.
        final long rippleDuration = background instanceof RippleDrawable ?
                ((RippleDrawable) background).getClickDelay() : 0;
        // With no handler, as when the view is not attached to a window, nothing can be posted, so
        // the click is delivered at once.
        if (rippleDuration > 0 && this.view.getHandler() != null) {
            if (!pending) {
                pending = true;
                this.view.getHandler().postDelayed(this, rippleDuration);
            }
        } else {
            run();
        }
    }

    @Override
    public void run() {
        // Cleared before the listener runs so a click inside the listener can schedule a new run.
        pending = false;
        if (this.clickListener != null) {
            clickListener.onClick(this.view);
        }
    }

    /**
     * Cancels this view's ripple, then recurses depth-first into every child of a ViewGroup.
     */
    public static void cancelRipples(final View view) {
        final Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).cancel();
        }
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            final int count = viewGroup.getChildCount();
            for (int index = 0; index < count; index++) {
                cancelRipples(viewGroup.getChildAt(index));
            }
        }
    }
}
