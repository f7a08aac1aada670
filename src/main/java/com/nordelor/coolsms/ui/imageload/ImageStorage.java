/*
 * Resolves the app's folders under external storage and writes bitmaps there. Each path getter
 * first calls ensureDirectory, which checks that storage is mounted, records the storage root in
 * storageRoot and creates the folder. The getter then builds the path from that root, or returns
 * null when storage is not mounted. saveBitmap writes into the image folder, and
 * listShareFileNames filters any given folder by name prefix.
 */
package com.nordelor.coolsms.ui.imageload;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageStorage {
	/**
	 * Set again on every mounted check in ensureDirectory; the path getters read it only right
	 * after that check has succeeded.
	 */
	private static String storageRoot = "";
	private static String filterShareFileName = "filterShare.png";

	public static String getImageDirPath() {
		String result = null;
		if ( isImageDirAvailable() ) {
			result = storageRoot + "/COOLSMS/image/";
		}
		return result;
	}

	public static String getImageCachePath() {
		String result = null;
		if ( isImageCacheDirAvailable() ) {
			result = storageRoot + "/COOLSMS/image/cache/";
		}
		return result;
	}

	public static String getThemeDirPath() {
		String result = null;
		if ( isThemeDirAvailable() ) {
			result = storageRoot + "/COOLSMS/.theme/";
		}
		return result;
	}

	public static String getStickerDirPath() {
		String result = null;
		if ( isStickerDirAvailable() ) {
			result = storageRoot + "/COOLSMS/.sticker/";
		}
		return result;
	}

	private static boolean isThemeDirAvailable() {
		return ensureDirectory("/COOLSMS/.theme/");
	}

	private static boolean isStickerDirAvailable() {
		return ensureDirectory("/COOLSMS/.sticker/");
	}

	private static boolean isImageDirAvailable() {
		return ensureDirectory("/COOLSMS/image/");
	}

	private static boolean isImageCacheDirAvailable() {
		return ensureDirectory("/COOLSMS/image/cache/");
	}

	/**
	 * Makes the directory and any missing parents. It returns true whenever storage is mounted,
	 * whether or not the directory was created.
	 */
	private static boolean ensureDirectory(String relativePath) {
		boolean ret = false;
		if ( isExternalStorageMounted() ) {
			storageRoot = Environment.getExternalStorageDirectory().toString();
			File mediaStorageDir = new File(storageRoot + relativePath);
			if ( !mediaStorageDir.exists() ) {
				mediaStorageDir.mkdirs();
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Unlike ensureDirectory, this does not check first that storage is mounted.
	 */
	public static void createImageDir() {
		String root = Environment.getExternalStorageDirectory().toString();

		// Create the storage directory
		File mediaStorageDir = new File(root + "/COOLSMS/image/");
		if ( !mediaStorageDir.exists() ) {
			mediaStorageDir.mkdirs();
		}
	}

	/**
	 * Save the image of shared filter
	 * 
	 * @param bmp
	 */
	public static String saveBitmap(Bitmap bmp) {
		String fullPath = null;
		try {
			fullPath = getImageDirPath() + filterShareFileName;
			File file = new File(fullPath);
			FileOutputStream out = new FileOutputStream(file);
			// JPEG quality 80 out of 100 gives a smaller file at the cost of some detail.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			fullPath = null;
		}
		return fullPath;
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			return true;
		}
		return false;
	}

	/**
	 * A null srcPath gives an empty list, while a missing folder, or one that listFiles cannot
	 * read, gives null; otherwise only names with the package prefix are kept, in listFiles order.
	 */
	public static ArrayList listShareFileNames(String srcPath) {
		ArrayList<String> fileNameList = new ArrayList<String>();
		if ( srcPath != null ) {
			File srcFile = new File(srcPath);
			if ( srcFile.exists() ) {
				File[] files = srcFile.listFiles();
				if ( files == null ) {
					return null;
				}
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if ( file.getName().startsWith("com.nordelor.sms.") ) {
						fileNameList.add(file.getName());
					}
				}
			} else {
				return null;
			}
		}
		return fileNameList;
	}
}
