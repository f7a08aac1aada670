// Stand-in: replaces the material widget library's slider (a plain SeekBar).
package com.nordelor.coolsms.ui.store.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the material widget library's slider: the platform SeekBar.
 */
public class Slider extends SeekBar {

    public Slider(Context context) {
        super(context);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle, int layoutResId) {
        super(context, attrs, defStyle, layoutResId);
    }
}
