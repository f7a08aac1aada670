/*
 * Handles taps on the download notifications built by DownloadTaskGroup, whose broadcast carries
 * the task bundle and its state at build time. A finished file is opened: an .apk goes to the
 * package installer, and anything else brings up the app's MainActivity. Any other tap becomes an
 * ACTION_CANCEL request to DownloadManagerService that carries the same bundle.
 */
package com.nordelor.coolsms.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.main.MainActivity;

import java.io.File;

public class DownloadClickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getBundleExtra("downbundle_key");
		if (bundle != null) {
			String fileName = bundle.getString("file");
			String dir = bundle.getString("dir");
			if (fileName != null && dir != null) {
				File file = new File(dir, fileName);
				File tmpFile = new File(dir, fileName + ".tmp");
				// A download writes to name + ".tmp" and renames it only on success, so the final
				// file existing with no .tmp beside it means it completed; e.g. emoji.plugin
				// present and emoji.plugin.tmp absent.
				if (file.exists() && !tmpFile.exists()) {
					if (fileName.endsWith(".apk")) {
						Uri uri = Uri.fromFile(file);
						Intent apkIntent = new Intent(Intent.ACTION_VIEW);
						// A file Uri with the package-archive MIME type opens the installer;
						// FLAG_ACTIVITY_NEW_TASK is needed because a receiver has no activity task
						// to start into.
						apkIntent.setDataAndType(uri, "application/vnd.android.package-archive");
						apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(apkIntent);
					} else {
						PackageManager pm = context.getPackageManager();
						Intent intentActivity = pm.getLaunchIntentForPackage(context.getPackageName());
						if (intentActivity != null) {
							// The launch intent is retargeted at MainActivity in
							// MESSAGING_PACKAGE_NAME; if the package has no launch intent, the tap
							// opens nothing.
							intentActivity.setClassName(MmsApp.MESSAGING_PACKAGE_NAME,
									MainActivity.class.getName());
							intentActivity.addCategory(Intent.CATEGORY_LAUNCHER);
							intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							context.startActivity(intentActivity);
						}
					}
				} else {
					// Tapping an unfinished download that has not failed (state 4) cancels it
					int state = intent.getIntExtra("downstatue_key", 1);
					// When the state extra is missing it reads as 1, so such a tap also cancels.
					if (state != 4 && context != null) {
						Intent downloadIntent = new Intent(context, DownloadManagerService.class);
						downloadIntent.setAction(DownloadActions.ACTION_CANCEL);
						downloadIntent.putExtra("downbundle_key", bundle);
						DownloadManagerService.startDownLoadService(context, downloadIntent);
					}
				}
			}
		}
	}

}
