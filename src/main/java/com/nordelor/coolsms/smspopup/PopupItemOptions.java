/*
 * Holds per-row settings for popup message items: enabled, highlighted and auto-mark-read flags,
 * plus optional click and touch listeners. It is a plain mutable holder, and nothing here checks
 * or combines the values. The three flags start false and both listeners start null until a setter
 * replaces them.
 */
package com.nordelor.coolsms.smspopup;

import android.view.View;

public class PopupItemOptions {
    private boolean enabled;
    private boolean highlighted;
    private boolean autoMarkRead;
    /**
     * Null means no click listener was supplied, and the getter hands back whatever was last set,
     * null included.
     */
    private View.OnClickListener clickListener = null;
    private View.OnTouchListener touchListener = null;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /** Messages shown in the popup are marked read when it closes. */
    public void setAutoMarkRead(boolean autoMarkRead) {
        this.autoMarkRead = autoMarkRead;
    }

    public boolean isAutoMarkRead() {
        return autoMarkRead;
    }
}
