package com.nordelor.coolsms.emoji;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

/**
 * A face in a face pack: an icon that may hold its bitmap directly or load it from an asset, and
 * that knows the pack it came from.
 */
public class Emoji extends DoodleIconModel {
    protected Bitmap bitmap;
    protected String assetPath;
    private String facePackage;

    public Emoji() {
        super();
    }

    public void setFacePackage(String facePackage) {
        this.facePackage = facePackage;
    }

    /** The face drawn at the given size. */
    public Drawable getDrawable(int width, int height) {
        return getThumbnailDrawable(width, height);
    }

    @Override
    public Bitmap loadThumbBitmap(int width, int height) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        return super.loadThumbBitmap(width, height);
    }
}
