package com.nordelor.coolsms.ui.store.zipdownload;

/**
 * Something tied to one download URL that is told how many bytes are complete.
 */
public interface DownloadTarget {
	public void update(String url,int compeleteSize);
	public void setUrl(String url);
	public String getUrl();
}
