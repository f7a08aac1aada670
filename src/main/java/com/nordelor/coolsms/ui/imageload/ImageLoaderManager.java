/*
 * Builds the app's image loading setup: a Volley request queue with a 5 MB disk response cache and
 * an HTTP stack chosen by platform level, plus a memory-backed and a disk-backed loader over that
 * queue. Callers get one of the two loaders by CacheType. The queue is created and started once,
 * in the constructor.
 */
package com.nordelor.coolsms.ui.imageload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Lazily created singleton holding two ImageLoaders: one over the shared memory cache and one over
 * DiskCacheAdapter. Both share one request queue. getInstance has no locking.
 */
public class ImageLoaderManager {
	
	public enum CacheType {
		THEME_STORE,
		GOSMS_MAIN
	}
	
	private static ImageLoaderManager instance;
	private ImageLoader diskImageLoader;
	private ImageLoader memoryImageLoader;
	private DiskCacheAdapter diskCacheAdapter;
	private MemoryBitmapCache memoryCache;
	
	/**
	 * Only the application context is kept, so the singleton does not hold on to the activity or
	 * view context that was passed in.
	 */
	public static ImageLoaderManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoaderManager(context.getApplicationContext());
		}
		return instance;
	}
	
	public ImageLoaderManager(Context context) {
		diskCacheAdapter = new DiskCacheAdapter();
		// Passing null makes newRequestQueue choose the HTTP stack itself.
		RequestQueue requestQueue = newRequestQueue(context, null);
		diskImageLoader = new ImageLoader(requestQueue, diskCacheAdapter);
		memoryCache = new MemoryBitmapCache();
		memoryImageLoader = new ImageLoader(requestQueue, memoryCache);
	}
	
	/**
	 * THEME_STORE maps to the disk-backed loader; GOSMS_MAIN and any other value, including null,
	 * map to the memory-backed loader.
	 */
	public ImageLoader getImageLoader(CacheType cacheType) {
		ImageLoader imageLoader = null;
		if (cacheType == CacheType.THEME_STORE) {
			imageLoader = diskImageLoader;
		} else if (cacheType == CacheType.GOSMS_MAIN) {
			imageLoader = memoryImageLoader;
		} else {
			// other cases
			imageLoader = memoryImageLoader;
		}
		
		return imageLoader;
	}
	
	private static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        File cacheDir = null;
        // When external storage is not mounted, getImageCachePath returns null, and the same
        // relative path under the external storage directory is used anyway.
        cacheDir = ImageStorage.getImageCachePath() == null ? new File(
                Environment.getExternalStorageDirectory().getPath() + "/COOLSMS/image/cache/")
                : new File(ImageStorage.getImageCachePath());

        // The default agent is kept if the package lookup fails; the agent is only used on SDK
        // levels below 9, where HttpClientStack is chosen.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack();
            } else {
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }
        BasicNetwork network = new BasicNetwork(stack);
        // 5 * 1024 * 1024 caps Volley's on-disk response cache at 5,242,880 bytes.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir,
                5 * 1024 * 1024), network);
        // start() launches the queue's dispatcher threads, which both loaders share.
        queue.start();

        return queue;
    }
}
