/*
 * Routes ImageLoader's cache calls to the LruBitmapCache singleton, so every MemoryBitmapCache
 * shares the same entries; the url arguments receive the loader's size-tagged cache keys.
 */
package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;

import com.nordelor.coolsms.ui.imageload.ImageLoader.ImageCache;

public class MemoryBitmapCache implements ImageCache {

	private LruBitmapCache lruCache;

	public MemoryBitmapCache() {
		lruCache = LruBitmapCache.getInstance();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return lruCache.getBitmap(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		lruCache.putBitmap(url, bitmap);
	}
}
