/*
 * Holds a download's total size, bytes completed and source URL; only fileSize is readable
 * directly, and prepare() returns one with complete set to 0.
 */
package com.nordelor.coolsms.ui.store.zipdownload;

public class LoadInfo {
	public int fileSize;

	private int complete;
	private String urlString;

	public LoadInfo(int fileSize, int complete, String urlString) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlString = urlString;
	}

	public LoadInfo() {
	}

	@Override
	public String toString() {
		return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete
				+ ", urlstring=" + urlString + "]";
	}

}
