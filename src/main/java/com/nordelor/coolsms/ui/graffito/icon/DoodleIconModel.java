/*
 * Holds a doodle's file path together with a thumbnail that is decoded lazily, cached, and can be
 * recycled by callers to free its memory.
 */
package com.nordelor.coolsms.ui.graffito.icon;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.util.BitmapUtil;

public class DoodleIconModel {

    protected String filePath;
    protected Bitmap thumbBitmap;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public Drawable getThumbnailDrawable(int width, int height) {
        return new ScaledBitmapDrawable(loadThumbBitmap(width, height));
    }

    /**
     * Width and height matter only when a decode happens. While a live cached bitmap exists it is
     * returned as it is, whatever size is asked for. Returns null when there is neither a bitmap
     * nor a path.
     */
    public Bitmap loadThumbBitmap(int width, int height) {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {

            if (filePath == null) return null;

            thumbBitmap = BitmapUtil.decodeScaledBitmap(filePath, width, height);
        }
        return thumbBitmap;
    }

    public String getFileName() {
        if (filePath == null) {
            return null;
        }
        String fileName = null;
        try {
            // Takes the text after the last slash: "a/b/c.png" gives "c.png", a path with no slash
            // gives the whole path, and a trailing slash gives an empty string.
            int start = filePath.lastIndexOf("/") + 1;
            fileName = filePath.substring(start, filePath.length());
        } catch (Throwable throwable) {
            // file name stays null
        }
        return fileName;
    }

    public void recycleThumb() {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
        }
        // Cleared so that the next loadThumbBitmap call decodes again from the path.
        thumbBitmap = null;
    }

    @Override
    public String toString() {
        return "DoodleIconModel{" +
                "mFilePath='" + filePath + '\'' +
                ", mIconThumbBitmap=" + thumbBitmap +
                '}';
    }
}
