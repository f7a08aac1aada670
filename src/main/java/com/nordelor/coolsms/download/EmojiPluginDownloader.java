/*
 * Downloads the emoji plugin. It makes sure a COOLSMS/plugin folder exists on external storage,
 * picks the China or the global URL by region, and enqueues emoji.plugin under flag 2 with a
 * notification and a silent ticker. Callers register their DownloadCallback under the same flag 2
 * to receive the saved path or "fail".
 */
package com.nordelor.coolsms.download;

import android.os.Environment;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.RegionUtil;

import java.io.File;

public class EmojiPluginDownloader {

	public static void download() {
		// dir ends with "/" because DownloadTaskGroup reports the result as dir + fileName.
		final String dir = Environment.getExternalStorageDirectory().getPath() + "/COOLSMS/plugin/";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		String url;
		if (RegionUtil.isChina()) {
			url = AppConfig.emojiPluginChinaUrl;
		} else {
			url = AppConfig.emojiPluginUrl;
		}
		DownloadHelper.enqueue(MmsApp.getApplication(), 2, url,
				"emoji.plugin", dir, true, null,
				MmsApp.getApplication().getString(R.string.download_emoji_notification_title), 0,
				true);
	}

	public static void registerCallback(DownloadCallback callback) {
		DownloadHelper.register(callback, 2);
	}

	public static void start() {
		download();
	}

	/**
	 * Registers the callback; start() then starts the download.
	 */
	public static void start(DownloadCallback callback) {
		registerCallback(callback);
	}

}
