/*
 * Process-wide holder for face panel state shared by loaders and adapters: a memory-bounded
 * LruCache of drawables, a set of keys being loaded, the FacePages computed per tab, and a thread
 * pool for background work. The cache is created lazily on the first put or get and dropped by
 * clearCache, which also empties the loading marks; page info is kept.
 */
package com.nordelor.coolsms.compose.face;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description 滑动表情面板 控制中心，用来保存与表情版块相关的数据
 */
public class FacePanelManager {

	private static FacePanelManager instance;

	private LruCache drawableCache;
	private int entryCount;

	private HashMap loadingKeys = new HashMap();

	private HashMap pageInfoMap = new HashMap();
	private ThreadPoolExecutor executor = null;
	{
		// Eight core threads, up to ten, extra ones ending after 3 seconds idle; the queue holds
		// 50 tasks, and once it is full and the pool is at ten threads the oldest queued task is
		// dropped for the new one.
		executor = new ThreadPoolExecutor(8, 10, 3, TimeUnit.SECONDS,
				new ArrayBlockingQueue(50), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	private FacePanelManager() {
	}

	public static synchronized FacePanelManager getInstance() {
		if (instance == null) {
			instance = new FacePanelManager();
		}
		return instance;
	}
	
	public ThreadPoolExecutor getExecutor(){
		return executor;
	}

	public void putDrawable(String key, Drawable data) {
		if(drawableCache == null){
			initCache();
		}

		// Null drawables and drawables with no bitmap are not cached; the cast means any drawable
		// passed in must be a BitmapDrawable.
		if (data != null && ((BitmapDrawable) data).getBitmap() != null)
			drawableCache.put(key, data);
	}

	public Drawable getDrawable(String key) {
		if(drawableCache == null){
			initCache();
		}
		return (Drawable) drawableCache.get(key);
	}

	public void clearCache() {
		drawableCache = null;
		entryCount = 0;
		loadingKeys.clear();
	}
	
	private void initCache(){
		// Both the limit and sizeOf are in KB: with 256 MB of max heap, 262144 / 8 gives a 32768
		// KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// 使用最大可用内存值的1/8作为缓存的大小
		final int cacheSize = maxMemory / 8;
		drawableCache = new LruCache(cacheSize) {
			@Override
			protected int sizeOf(Object key, Object value) {
				return calculateSize((String) key, (Drawable) value);
			}

			protected int calculateSize(String key, Drawable drawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				int height = bitmap.getHeight();
				// Charges the bitmap's bytes in KB, rounded up: a 128x128 ARGB_8888
				// bitmap counts 64.
				return (bitmap.getRowBytes() * height + 1023) / 1024;
			}
		};
	}
	
	public void purgeExecutor(){
		executor.purge();
	}
	
	public void removeLoading(String key){
		loadingKeys.remove(key);
	}

	public void markLoading(String key){
		// Used as a set: only the presence of the key is checked, the value is always true.
		loadingKeys.put(key, true);
	}
	
	public synchronized boolean isLoading(String key){
		return loadingKeys.containsKey(key);
	}
	
	public void putPageInfo(String tabId, FaceLoader.FacePages pageInfo){
		pageInfoMap.put(tabId, pageInfo);
	}
	
	public FaceLoader.FacePages getPageInfo(String tabId){
		return (FaceLoader.FacePages) pageInfoMap.get(tabId);
	}
}
