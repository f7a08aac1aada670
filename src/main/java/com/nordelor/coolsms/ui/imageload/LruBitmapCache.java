/*
 * Keeps bitmaps in one shared, byte-bounded LRU cache, with a lookup fallback to a map of soft
 * references. getInstance builds the single instance once under a class lock, sizing it to an
 * eighth of the heap limit. getBitmap checks the LRU first and then the soft map, and removeBitmap
 * also recycles the bitmap it removes.
 */
package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.nordelor.coolsms.ui.imageload.ImageLoader.ImageCache;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class LruBitmapCache implements ImageCache {
	
	private static volatile LruBitmapCache instance;

	private LruCache lruCache = null;
	
	private ConcurrentHashMap softCache;

	private LruBitmapCache(final int cacheSize) {
		lruCache = new LruCache(cacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
				onEntryRemoved(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
			}

			@Override
			protected int sizeOf(Object key, Object value) {
				return sizeOfBitmap((String) key, (Bitmap) value);
			}

			protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}

			// Entries are weighed in bytes, matching the byte budget from getInstance: a bitmap
			// 100 rows tall with 200-byte rows counts as 20,000.
			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		softCache = new ConcurrentHashMap();
	}
	
	public static LruBitmapCache getInstance(){
		int cacheSize;
		if(instance == null) {
			synchronized (LruBitmapCache.class) {
				if(instance == null) {
					// With a 64 MB heap limit this gives a budget of 8,388,608 bytes.
					cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
					instance = new LruBitmapCache(cacheSize);
				}
			}
		}
		return instance;
	}

	/**
	 * Callers must not still draw the bitmap, because it is recycled; an empty or null key, or a
	 * key found in neither map, does nothing.
	 */
	public void removeBitmap(String key) {
		if ( !TextUtils.isEmpty(key) ) {
			Bitmap bitmap = (Bitmap) lruCache.remove(key);
			if ( bitmap == null ) {
				SoftReference reference = (SoftReference) softCache.remove(key);
				if ( reference == null ) {
					return;
				}
				bitmap = (Bitmap) reference.get();
			}
			if ( bitmap != null && !bitmap.isRecycled() ) {
				bitmap.recycle();
			}
		}
	}

	@Override
	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		} else {
			Bitmap bitmap = (Bitmap) lruCache.get(key);
			if (bitmap == null) {

				SoftReference reference = (SoftReference) softCache.get(key);
				if (reference != null) {
					bitmap = (Bitmap) reference.get();
				}
			}
			return bitmap;
		}
	}

	@Override
	public void putBitmap(String key, Bitmap value) {
		// Null keys and null bitmaps are dropped without notice; only the LRU part is written
		// here.
		if (key == null || value == null || lruCache == null) {
			return;
		}
		lruCache.put(key, value);
	}
}
