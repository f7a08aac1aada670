/*
 * Turns sticker file paths into download URLs and loads their preview images, holding one loader
 * per URL. loadIcon builds the key with buildCacheKey, appends version, language and network query
 * parameters, and passes the result to loadFromNet, which starts, reuses or answers from an
 * existing loader according to its status. Loaders stay in the map until releaseLoaders releases
 * and removes all of them. A separate LruCache of soft-referenced drawables, sized from the app's
 * memory class, is filled by putCache and emptied elsewhere through getDrawableCache.
 */
package com.nordelor.coolsms.ui.store.sticker;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.store.AsyncImageLoader;
import com.nordelor.coolsms.ui.store.host.StoreHost;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * <br>功能简述:管理表情预览图的url和加载
 * <br>功能详细描述:把预览图的url转换为下载出来的cache名称的规则放在一个统一的地方
 */
public class StickerImageCache {
	
	/**
	 * Checks again inside the lock so that two threads arriving together create one instance; the
	 * constructor is public, so an instance built directly has its own cache and loader map.
	 */
	public static StickerImageCache getInstance(){
		if(instance == null){
			synchronized(lock){
				if(instance == null){
					instance = new StickerImageCache();
				}
			}
		}
		return instance;
	}
	
	public StickerImageCache(){
        final int cacheSize = getCacheSize();
        drawableCache = new LruCache<String, SoftReference<Drawable>>(cacheSize);
	}
	
	/**
	 * Rebuilds the cache with the same size if it is missing, so callers always get a cache.
	 */
	public LruCache getDrawableCache(){
		if (drawableCache != null) {
			return drawableCache;
		} else {
			final int cacheSize = getCacheSize();
			drawableCache = new LruCache<String, SoftReference<Drawable>>(cacheSize);
			return drawableCache;
		}
		
	}
	private static StickerImageCache instance;
	private static Object lock = new Object();
	/**
	 * Maps each full request URL to its loader; entries are never removed one by one.
	 */
	private HashMap loaders = new HashMap();
	private LruCache drawableCache;

	public String stickerPrefix = "com.nordelor.sms.sticker.";
	public String payPackage = "com.nordelor.sms.sticker.pay";
	public String bigStickerTag = "BIG003I";
	public String downloadUrlPrefix = "http://" + StoreHost.getHost() + "/D?f=";
	private String separator = "_";
	public String appTag = "ViaGoSMS";

	public void loadIcon(DoodleIconModel stickerImageModel, AsyncImageLoader.Callback callback){
		
		String filePath = stickerImageModel.getFilePath();
		String key = buildCacheKey(filePath);
		String appName = "ver=100";
		
		// Example: language "en" gives a suffix such as "&ver=100&lang=en&net=" plus the
		// URL-encoded network description.
		String tag = "&" + appName + "&lang=" + Locale.getDefault().getLanguage() + "&net=" 
				+ URLEncoder.encode(NetworkUtil.getNetworkDescription(MmsApp.getApplication()));
		key = key + tag;
		
		loadFromNet(key, callback);
	}
	
	/**
	 * The same URL is both the map key and the load address, so equal requests share one loader.
	 */
	private void loadFromNet(String url, final AsyncImageLoader.Callback callback) {
		// 从网络加载
		AsyncImageLoader asyncImageLoader = (AsyncImageLoader) loaders.get(url);
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader(callback);
			asyncImageLoader.loadPicFromNet(url, url, 1);
			loaders.put(url, asyncImageLoader);
		} else {
			// Status 0 and 3 restart the load with the new callback; status 1 only swaps the
			// callback.
			if(asyncImageLoader.getStatus() == 0){
				asyncImageLoader.setCallback(callback);
				asyncImageLoader.loadPicFromNet(url, url, 1);
			}else if(asyncImageLoader.getStatus() == 1){
				asyncImageLoader.setCallback(callback);
			}else if(asyncImageLoader.getStatus() == 2){
				// Status 2 answers at once from the loader's cache, or reloads if that drawable is
				// gone.
				Drawable drawable = asyncImageLoader.getCacheDrawable(url);
				if(drawable != null){
					if(callback != null){
						callback.onDrawableLoaded(drawable);
					}
				}else{
					asyncImageLoader.setCallback(callback);
					asyncImageLoader.loadPicFromNet(url, url, 1);
				}
			}else if(asyncImageLoader.getStatus() == 3){
				asyncImageLoader.setCallback(callback);
				asyncImageLoader.loadPicFromNet(url, url, 1);
			}
		}
	}

	/**
	 * 将原image地址中特征部分转换为cache名称
	 */
	public String buildCacheKey(String filePath){
		// Example: ".../com.nordelor.sms.sticker.cat/cat01.png" gives downloadUrlPrefix +
		// "cat_cat01BIG003IViaGoSMS". The last segment containing stickerPrefix wins.
		boolean isFreeEmoticon = false;
		// If no segment contains stickerPrefix, pkg stays null and is appended as the text "null".
		String[] members = filePath.split("/");
		String pkg = null;
		for (String field : members) {
			if(field != null && field.contains(stickerPrefix)){
				// Example: "com.nordelor.sms.sticker.pay.x" becomes "free.x".
				if(field.contains(payPackage)){
					pkg = field.replace(payPackage, "free");
				}else if(field.contains(stickerPrefix+"free.emoticon")){
					isFreeEmoticon = true;
					pkg = "free.Emotion";
				}else{
					pkg = field.replace(stickerPrefix, "");
				}
				
			}
		}
		String icon = members[members.length - 1];
		if(icon.contains(".")){
			icon = icon.substring(0, icon.lastIndexOf("."));
			// free emoticon names drop their zeros, except gif_10 and gif_20
			if(isFreeEmoticon){
				if(!icon.equals("gif_10") && !icon.equals("gif_20")){
					// Example: "gif_05" becomes "gif_5", but "gif_100" becomes "gif_1".
					icon = icon.replaceAll("0", "");
				}
			}
		}
		
		return downloadUrlPrefix + pkg + separator + icon + bigStickerTag + appTag;
	}
	
	public void releaseLoaders(){
		for (Object key : loaders.keySet()) {
			AsyncImageLoader asyncImageLoader = (AsyncImageLoader) loaders.get(key);
			asyncImageLoader.release();
		}
		loaders.clear();
	}
	
	/**
	 * memClass is in megabytes, so this is one eighth of it in bytes: 64 gives 8388608. LruCache's
	 * default sizing counts each entry as one.
	 */
	public int getCacheSize(){
		final ActivityManager activityManager = (ActivityManager) MmsApp.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        return 1024 * 1024 * memClass / 8;
	}

	/**
	 * Ignored when the cache has not been built.
	 */
	public void putCache(String key,SoftReference softReference){
		if(drawableCache != null){
			drawableCache.put(key, softReference);
		}
	}
}
