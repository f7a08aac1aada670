/*
 * A search field that always shows its left drawable, and shows the right-hand delete drawable
 * only while there is text. onPreDraw swaps the drawables when emptiness changes or after
 * refresh(). dispatchTouchEvent treats the rightmost 80 pixels as a delete button. A Back press is
 * sent to the hosting Activity before the input method sees it.
 */
package com.nordelor.coolsms.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nordelor.coolsms.ui.customcontrols.CustomizedEditText;

public class SearchEditText extends CustomizedEditText {
    /**
     * Starts true to match the constructor, which hides the delete icon, so the icon first appears
     * when text arrives.
     */
    private boolean wasEmpty = true;
    private boolean needsRefresh = false;

    public SearchEditText(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Index 0 is the left drawable and index 2 is the right drawable.
        searchIcon = getCompoundDrawables()[0];
        delIcon = getCompoundDrawables()[2];
        if (delIcon != null)
            setCompoundDrawables(searchIcon, null, null, null);
    }

    private Drawable searchIcon;
    private Drawable delIcon;

    public void setSearchIcon(Drawable mDrawable) {
        searchIcon = mDrawable;
        setCompoundDrawables(searchIcon, null, null, null);
    }

    /**
     * Only the search icon is shown here. The delete icon appears at the next pre-draw where
     * emptiness changes or refresh() was called.
     */
    public void setDelIcon(Drawable mDrawable) {
        delIcon = mDrawable;
        if (delIcon != null)
            setCompoundDrawables(searchIcon, null, null, null);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (delIcon != null) {
            float MotionEventX = event.getX();
            // The zone is a fixed 80 pixels regardless of density or icon size. Example: a width
            // of 600 makes any x above 520 a hit.
            final float deleteIcon = getWidth() - 80;
            if (MotionEventX > deleteIcon && !wasEmpty) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText(null);
                }
                // Every event in the zone is consumed, even when the field is empty, so the cursor
                // does not move there. Only ACTION_UP clears the text.
                return true;
            } else if (MotionEventX > deleteIcon)
                return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPreDraw() {
        boolean isNull = TextUtils.isEmpty(getText());
        if (isNull != wasEmpty || needsRefresh) {
            needsRefresh = false;
            wasEmpty = isNull;
            if (isNull)
                setCompoundDrawables(searchIcon, null, null, null);
            else
                setCompoundDrawables(searchIcon, null, delIcon, null);
            // Returning false cancels this frame so that it is redrawn with the new drawables.
            return false;
        } else
            return super.onPreDraw();
    }

    /**
     * Forces the compound drawables to be updated on the next pre-draw.
     */
    public void refresh() {
        needsRefresh = true;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ((Activity) getContext()).onKeyDown(KeyEvent.KEYCODE_BACK, event);
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
