/*
 * Keeps decoded bitmaps in memory in a least-recently-used cache keyed by URL, shared as one
 * lazily created instance that Volley's ImageLoader reads and fills through getBitmap and
 * putBitmap. Entries are weighed in bytes against a limit of one eighth of the maximum heap.
 * Removing or clearing entries recycles their bitmaps, so nothing may still draw a bitmap after it
 * leaves the cache.
 */
package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.Set;

public class DiskBitmapStore implements ImageLoader.ImageCache {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile DiskBitmapStore instance = null;
	private LruCache<String, Bitmap> cache = null;

	private DiskBitmapStore(int maxSize) {
		this.cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				onEntryRemoved(evicted, key, oldValue, newValue);
			}
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return calculateSize(key, value);
			}
			protected void onEntryRemoved(
					boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// Removed entries are left untouched here.
			}
			protected int calculateSize(String key, Bitmap value) {
				// The weight is in bytes, the same unit as maxSize; for example, a 100x100
				// ARGB_8888 bitmap has 400 row bytes, so it weighs 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Returns the shared cache, sized to an eighth of the maximum heap.
	 * @return
	 */
	public static DiskBitmapStore getInstance() {
		if (instance == null) {
			synchronized (DiskBitmapStore.class) {
				if (instance == null) {
					long memoryClass = Runtime.getRuntime().maxMemory();
					// For example, a 256 MB heap limit gives a cache of 32 MB.
					int maxSize = (int) (memoryClass / 8);
					instance = new DiskBitmapStore(maxSize);
				}
			}
		}
		return instance;
	}

	/**
	 * 清除缓存
	 */
	public void clearMemoryCache() {
		if (cache != null) {
			try {
				// Iterates over a snapshot so that removing entries does not change the map being
				// walked.
				HashMap<String, Bitmap> temp = (HashMap<String, Bitmap>) cache.snapshot();
				Set<String> keys = temp.keySet();
				for (String key : keys) {
					removeBitmap(key);
				}
			} catch (Exception e) {
				Log.e("error", " clearMemoryCache error: ");
			}
		}
	}

	public void removeBitmap(String key) {
		if (!TextUtils.isEmpty(key)) {
			Bitmap mBitmap = cache.remove(key);
			// Only bitmaps that actually came out of the cache are recycled, and a bitmap that is
			// already recycled is skipped.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
		}
	}


	@Override
	public Bitmap getBitmap(String url) {
		// LruCache rejects null keys, so a null URL is answered as a miss.
		if (url == null) {
			return null;
		}
		return cache.get(url);
	}


	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (url == null || bitmap == null || cache == null) {
			return;
		}
		cache.put(url, bitmap);
	}
}
