/*
 * Adapts the shared DiskBitmapStore instance to ImageLoader's ImageCache interface; the url
 * arguments actually receive the loader's cache keys, which include the requested size.
 */
package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;

import com.nordelor.coolsms.ui.imageload.ImageLoader.ImageCache;

public class DiskCacheAdapter implements ImageCache {
	private DiskBitmapStore store;
	
	public DiskCacheAdapter() {
		store = DiskBitmapStore.getInstance();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return store.getBitmap(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		store.putBitmap(url, bitmap);
	}
}
