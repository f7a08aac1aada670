package com.nordelor.coolsms.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that draws its bitmap scaled to whatever bounds the view gives it, with
 * filtering so that enlarged thumbnails stay smooth.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {

    public ScaledBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        setFilterBitmap(true);
    }

    @SuppressWarnings("deprecation")
    public ScaledBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
        setFilterBitmap(true);
    }
}
