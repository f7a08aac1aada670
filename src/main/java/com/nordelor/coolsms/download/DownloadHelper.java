/*
 * Entry point for starting downloads. enqueue packs the request into a Bundle under
 * "downbundle_key" and starts DownloadManagerService with ACTION_DOWNLOAD. register keeps one
 * callback per flag in a static map, which the service reads when a task in that group finishes or
 * fails.
 */
package com.nordelor.coolsms.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class DownloadHelper {
	/**
	 * Raw map from Integer flag to DownloadCallback; every access locks on the map itself because
	 * download threads read it while callers register.
	 */
	private static HashMap callbacks = new HashMap();

	public static void register(DownloadCallback callback, int id) {
		if (callback != null) {
			synchronized (callbacks) {
				// A later register for the same id replaces the earlier callback, while a null
				// callback leaves the old one in place.
				callbacks.remove(id);
				callbacks.put(id, callback);
			}
		}
	}

	public static DownloadCallback getCallback(int id) {
		synchronized (callbacks) {
			return (DownloadCallback) callbacks.get(id);
		}
	}

	public static boolean enqueue(Context context, int flag, String url, String fileName,
			String dir, boolean showNotification, String endContentText, String displayName, int id,
			boolean silentDownload) {
		boolean result = false;
		// Returns false without starting anything when a required argument is null or flag is -1;
		// true only means the request was handed to the service, not that the download succeeded.
		if (context != null && flag != -1 && url != null && fileName != null && dir != null) {
			Intent intent = new Intent(context, DownloadManagerService.class);
			intent.setAction(DownloadActions.ACTION_DOWNLOAD);
			Bundle bundle = new Bundle();
			bundle.putInt("flag", flag);
			bundle.putString("file", fileName);
			bundle.putString("dir", dir);
			bundle.putString("url", url);
			bundle.putString("end_contenttext", endContentText);
			bundle.putBoolean("send_notification", showNotification);
			bundle.putBoolean("silent_download", silentDownload);
			bundle.putString("display_name", displayName);
			bundle.putInt("id", id);
			intent.putExtra("downbundle_key", bundle);
			DownloadManagerService.startDownLoadService(context, intent);
			result = true;
		}
		return result;
	}
}
