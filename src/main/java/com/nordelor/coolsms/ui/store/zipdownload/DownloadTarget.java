package com.nordelor.coolsms.ui.store.zipdownload;

/**
 * A view or screen that follows one download, named by its key (the item's author id). It is
 * told the progress in percent and the completion of downloads.
 */
public interface DownloadTarget {
	public String getTargetKey();
	public void onProgress(String targetKey, int progress);
	public void onComplete(String targetKey);
}
