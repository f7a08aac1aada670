/*
 * Decodes image thumbnails, or grabs a video frame, on the shared background pool and keeps each
 * result in a weak per-URI cache. getThumbnail answers from that cache when the stored entry has
 * the requested video flag; otherwise it loads the thumbnail and overwrites the entry.
 * cacheThumbnail only fills the cache, and register drops an entry so the next request reloads it.
 * clear also unregisters every pending callback.
 */
package com.nordelor.android.util.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loads scaled thumbnails of image and video attachments in the background.
 */
public class ThumbnailManager extends BackgroundLoader {
    public static final int THUMBNAIL_SIZE = 200;

    /** A loaded thumbnail and whether it came from a video. */
    public static class LoadedImage {
        public final Bitmap bitmap;
        public final boolean isVideo;

        public LoadedImage(Bitmap bitmap, boolean isVideo) {
            this.bitmap = bitmap;
            this.isVideo = isVideo;
        }
    }

    protected final Context mContext;

    public ThumbnailManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The power-of-two sample size that brings the larger side to at most the target. */
    public static int computeSampleSize(int width, int height, int target) {
        int sampleSize = 1;
        int larger = Math.max(width, height);
        // Example: a 1600x1200 image with target 200 doubles to 8, since 1600/8 = 200 still
        // reaches the target and 1600/16 = 100 does not; a target of 0 or less leaves 1.
        while (target > 0 && larger / (sampleSize * 2) >= target) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A WeakHashMap entry vanishes once nothing else holds its Uri key strongly, so a cache hit is
     * never guaranteed.
     */
    private final java.util.Map<Uri, LoadedImage> mCache = new java.util.WeakHashMap<Uri, LoadedImage>();

    /** Forgets any thumbnail kept for a URI whose content was just (re)written. */
    public void register(Uri uri) {
        synchronized (mCache) {
            mCache.remove(uri);
        }
    }

    /** Loads and keeps the thumbnail of an image URI in the background. */
    public void cacheThumbnail(final Uri uri) {
        // With no callback nothing is posted back, and the image is stored as a non-video entry.
        submit(new Job<LoadedImage>() {
            @Override
            public LoadedImage run() throws Exception {
                LoadedImage image = new LoadedImage(decode(uri), false);
                synchronized (mCache) {
                    mCache.put(uri, image);
                }
                return image;
            }
        }, null);
    }

    @Override
    public void clear() {
        super.clear();
        synchronized (mCache) {
            mCache.clear();
        }
    }

    public LoadFuture getThumbnail(final Uri uri, final boolean isVideo,
            final PresentationParams<LoadedImage> callback) {
        return submit(new Job<LoadedImage>() {
            @Override
            public LoadedImage run() throws Exception {
                // The lookup and the store are separate locked blocks, so two concurrent requests
                // for one URI can both load; the later put wins.
                synchronized (mCache) {
                    LoadedImage cached = mCache.get(uri);
                    if (cached != null && cached.isVideo == isVideo) {
                        return cached;
                    }
                }
                LoadedImage image = new LoadedImage(isVideo ? videoFrame(uri) : decode(uri), isVideo);
                synchronized (mCache) {
                    mCache.put(uri, image);
                }
                return image;
            }
        }, callback);
    }

    private Bitmap videoFrame(Uri uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, uri);
            // A negative time asks the retriever for a frame of its own choosing, and that frame
            // is not scaled to THUMBNAIL_SIZE.
            return retriever.getFrameAtTime(-1);
        } finally {
            retriever.release();
        }
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and consumes the stream, so a second stream is
        // opened for the real decode.
        options.inJustDecodeBounds = true;
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, THUMBNAIL_SIZE);
        in = mContext.getContentResolver().openInputStream(uri);
        try {
            // A stream BitmapFactory cannot decode yields a null bitmap, which is cached and
            // delivered like any other.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
