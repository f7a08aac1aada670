/*
 * Listener through which download results reach a caller, keyed by group flag.
 */
package com.nordelor.coolsms.download;

public interface DownloadCallback {
	public void onTaskUpdate(int flag, String value);
}
