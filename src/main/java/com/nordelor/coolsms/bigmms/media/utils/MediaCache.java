package com.nordelor.coolsms.bigmms.media.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the picker's thumbnails, keyed by file path. SmoothImageLoader fills it and
 * the compose screen empties it when it closes.
 */
public class MediaCache {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static Bitmap get(String path) {
        return path == null ? null : cache.get(path);
    }

    public static void put(String path, Bitmap bitmap) {
        if (path != null && bitmap != null) {
            cache.put(path, bitmap);
        }
    }

    public static void clear() {
        cache.evictAll();
    }
}
