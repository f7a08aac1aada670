/*
 * An ImageView subclass with no behaviour of its own; its three constructors only pass their
 * arguments on, so it can be created in code or inflated from layouts.
 */
package com.nordelor.coolsms.bigmms.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of an attachment preview.
 */
public class CoverImageView extends ImageView {

    public CoverImageView(Context context) {
        super(context);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
