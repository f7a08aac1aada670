package com.nordelor.coolsms.bigmms.media.photoview;

import android.graphics.RectF;

/**
 * Callback types of PhotoView.
 */
public class PhotoViewHelper {

    /**
     * Told the displayed rectangle of the drawable each time zoom, drag or rotation change it.
     */
    public interface OnMatrixChangeListener {
        void onMatrixChanged(RectF rect);
    }
}
