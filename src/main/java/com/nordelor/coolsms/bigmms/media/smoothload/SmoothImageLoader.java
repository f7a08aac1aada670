/*
 * Singleton that shows thumbnails in ImageViews. A MediaCache hit is shown at once; otherwise a
 * two-thread pool decodes the file at no more than 256 pixels per side and posts the result to the
 * main thread. The path stored in the view's tag lets a late result be dropped when the view has
 * meanwhile been reused for another file.
 */
package com.nordelor.coolsms.bigmms.media.smoothload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nordelor.coolsms.bigmms.media.utils.BitmapDecoder;
import com.nordelor.coolsms.bigmms.media.utils.MediaCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads picker thumbnails off the main thread. A view that was rebound to another path meanwhile
 * keeps its new image (the path is kept in the view's tag).
 */
public class SmoothImageLoader {

    private static final int THUMBNAIL_SIDE = 256;

    private static SmoothImageLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized SmoothImageLoader getInstance() {
        if (instance == null) {
            instance = new SmoothImageLoader();
        }
        return instance;
    }

    /**
     * Shows the thumbnail of path in view. cacheInMemory keeps the decoded thumbnail in MediaCache.
     */
    public void display(final String path, final ImageView view, final boolean cacheInMemory) {
        if (view == null) {
            return;
        }
        // The tag is set before any early return, so an older pending load for this view sees a
        // different path and drops its result.
        view.setTag(path);
        Bitmap cached = MediaCache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears the previous image so a reused view does not show another file while decoding.
        view.setImageBitmap(null);
        // A null path was already a cache miss, since MediaCache.get returns null for it; the view
        // simply stays empty.
        if (path == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapDecoder.decode(path, THUMBNAIL_SIDE);
                // Failed decodes are not cached, so the next display call tries again; without
                // cacheInMemory, every call decodes anew.
                if (bitmap != null && cacheInMemory) {
                    MediaCache.put(path, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread; a null bitmap from a failed decode still clears
                        // the view if the view is still bound to this path.
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void load(String path, ImageView view, boolean cacheInMemory) {
        display(path, view, cacheInMemory);
    }

    public void loadImage(String path, ImageView view, boolean cacheInMemory) {
        display(path, view, cacheInMemory);
    }
}
