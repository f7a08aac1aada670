/*
 * Static helpers for the sticker store. Screens are asked to reload through the
 * "sticker_refresh_action" broadcast, and reset empties the shared StickerImageCache drawable
 * cache. The path helpers split a sticker path into its parent folder name and file name, and
 * buildGifPath maps them into StickerManager's raw directory. buildResultIntent describes one
 * unpacked sticker file as a selected GIF entry in a result intent.
 */
package com.nordelor.coolsms.ui.store.sticker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;
import com.nordelor.coolsms.ui.store.host.StoreHost;
import com.nordelor.coolsms.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * <br>功能简述: store sticker util 
 */
public class StickerUtils {
	
	public static final String downloadDir = Environment.getExternalStorageDirectory() + "/GOSMS/GoStore/download/";
	public static final String downloadUrl = "http://" + StoreHost.getHost() + "/D?f=";
	
	private static String unzipDir;
	private static final Pattern downloadPathPattern = Pattern.compile("\\/D\\?f\\=(.*)BIG00");
	private static final Pattern htmlGifPattern = Pattern.compile("<gof=.(.*)>");
	
	public static void sendRefreshBroadcast() {
		Intent intent = new Intent("sticker_refresh_action");
		MmsApp.getApplication().sendBroadcast(intent);
	}
	
	/**
	 * Forgets the cached sticker images, so that they are loaded again.
	 */
	public static void reset() {
		// getDrawableCache builds the cache if needed, so this works before any image was cached.
		StickerImageCache.getInstance().getDrawableCache().evictAll();
	}

	/**
	 * Tells open screens to reload the stickers, after the list was reordered.
	 */
	public static void refresh() {
		sendRefreshBroadcast();
	}

	/**
	 * After a sticker was deleted: drops the cached images and tells open screens to reload.
	 */
	public static void cleanUpCache() {
		reset();
		sendRefreshBroadcast();
	}

	/**
	 * After a downloaded sticker was unpacked: tells open screens to reload the stickers.
	 */
	public static void updateStickerState() {
		sendRefreshBroadcast();
	}

	public static void openStickerStore(Context context) {
		Intent intent = new Intent(context,ResourceStoreActivity.class);
		// Records the store visit before the activity opens.
		StatisticsUploader.reportEvent(null, "g001_gs", 7, -1, 2, null, "-1;-1");
		intent.putExtra("type", 1);
		context.startActivity(intent);
	}

	/**
	 * <br>功能简述:构建在gif工程目录中的gif路径
	 * <br>功能详细描述:由父目录名取得raw目录，再拼接不带扩展名的文件名和".gif"
	 */
	public static String buildGifPath(String path){
		String floderPath;
		
		String str = path;
		File file = new File(str);
		// The path needs a parent and a dot after its last slash; otherwise this or the substring
		// below throws. Example: "/x/cat/cat01.png" gives getRawDir("cat") + "cat01.gif".
		String floder = file.getParentFile().getName();
		int firstPos = path.lastIndexOf("/");
		int lastPos = path.lastIndexOf(".");
		String gifName = path.substring(firstPos + 1, lastPos);
		
		floderPath = StickerManager.getInstance().getRawDir(floder) + gifName + ".gif";
		return floderPath;
	}
	
	/**
	 * 从路径中取得父目录名和不带扩展名的文件名
	 */
	public static String[] splitParentAndName(String path){
		String[] retStr = new String[2];
		
		String str = path;
		File file = new File(str);
		retStr[0] = file.getParentFile().getName();
		
		int firstPos = path.lastIndexOf("/");
		int lastPos = path.lastIndexOf(".");
		// Example: "/x/cat/cat01.png" gives {"cat", "cat01"}.
		retStr[1] = path.substring(firstPos + 1, lastPos);
		
		return retStr;
	}
	
	public static String[] splitParentAndFile(String path) {
		String[] retStr = new String[2];
		String str = path;
		File file = new File(str);
		retStr[0] = file.getParentFile().getName();

		int firstPos = path.lastIndexOf("/");
		// Unlike splitParentAndName this keeps the extension: "/x/cat/cat01.png" gives {"cat",
		// "cat01.png"}.
		retStr[1] = path.substring(firstPos + 1, path.length());

		return retStr;
	}
	
	public static Intent buildResultIntent(String uri, String packageName) {
		unzipDir = FileUtils2.getDirectory(".sticker/unzip");
		String filePath = unzipDir + "/" + packageName;
		
		String fileName = uri;
		// Any uri containing "gif" gets its extension replaced: "gif_05.png" becomes "gif_05.gif".
		// With no dot, substring throws, the exception is printed and fileName stays uri.
		if(uri.contains("gif")){
			try {
				String head = uri.substring(0, uri.lastIndexOf("."));
				fileName = head + ".gif";
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Result: the unzip directory, the package name, "res/raw" and the file name.
		filePath += "/res/raw/" + fileName;
		
		Bundle bundle = new Bundle();
		bundle.putString("alias", fileName);
		bundle.putBoolean("canRead", false);
		bundle.putBoolean("canWrite", false);
		bundle.putInt("count", 0);
		bundle.putString("fileName", fileName);
		bundle.putString("filePath", filePath);
		bundle.putString("fullFilePath", filePath);
		bundle.putBoolean("isDir", false);
		bundle.putBoolean("isHidden", false);
		// The MIME type is "image/gif" whatever the file name.
		bundle.putString("mimeType", "image/gif");
		bundle.putBoolean("needHide", false);
		bundle.putBoolean("selected", true);
		bundle.putString("thumbnailPath", filePath);
		bundle.putString("uri", filePath);
		ArrayList<Bundle> arraylist = new ArrayList<Bundle>();
		arraylist.add(bundle);
		
		final Intent intent = new Intent();
		// A one-element list whose entry is already marked selected.
		intent.putParcelableArrayListExtra("result_arraylist", arraylist);
		return intent;
	}
}
