/*
 * Holds the intent action strings that DownloadHelper and DownloadClickReceiver set to tell
 * DownloadManagerService whether to start or cancel a download.
 */
package com.nordelor.coolsms.download;

import com.nordelor.coolsms.AppConstants;

public class DownloadActions {
	public static final String ACTION_DOWNLOAD = AppConstants.basePackage + ".download";
	public static final String ACTION_CANCEL = AppConstants.basePackage + ".cancel";
	public static final String ACTION_RECEIVER = AppConstants.basePackage + ".download.recevier";
}
