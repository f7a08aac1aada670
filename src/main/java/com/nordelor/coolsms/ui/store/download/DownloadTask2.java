/*
 * Holds the state of one download: source, sizes, flags and progress, plus a cache key and chunk
 * size worked out in the constructor. resolveFile then sets the final path.
 */
package com.nordelor.coolsms.ui.store.download;

import com.nordelor.coolsms.hash.HashUtils;
import com.nordelor.coolsms.util.FileUtils2;

import java.io.File;

public class DownloadTask2 {
	/**
	 * Hash of url, or "bigmms" + startTime + totalSize when url is null.
	 */
	public String cacheKey;
	public long totalSize;
	public long startTime;
	private String progressText;
	public String title;
	public String category;
	public String url;
	public String filePath;
	public boolean wifiOnly;
	public int priority;
	public int mediaType;
	public int fileType;
	public boolean autoStart;
	public String tag;
	public int chunkSize = 1;
	public long downloadedBytes = 0;
	public int state;
	public int progress = 0;

	public String name;
	public String checksum;
	public Thread thread;
	public boolean failed;
	public boolean cached;
	private boolean initialized;
	private boolean cancelled;
	private boolean finished = false;

	public DownloadTask2(String url, String category, long totalSize,
			long startTime, String title, boolean wifiOnly, int priority,
			int mediaType, int fileType, boolean autoStart, String tag) {
		this.url = url;
		this.totalSize = totalSize;
		this.startTime = startTime;
		this.title = title;
		this.category = category;
		this.wifiOnly = wifiOnly;
		this.priority = priority;
		this.mediaType = mediaType;
		this.fileType = fileType;
		this.autoStart = autoStart;
		this.tag = tag;
		this.progressText = "0%";
		// Runs after the fields are set because the key and chunk size need url, startTime and
		// totalSize; cached is still false here.
		initState();
		initialized = false;
	}

	private void initState() {
		if (!cached) {
			if (url != null)
				cacheKey = HashUtils.hash(url);
			else
				cacheKey = "bigmms" + startTime + totalSize;
		}
		// chunkSize becomes the parsed value times 1024.
		chunkSize = parseChunkSize(url) * 1024;
		state = 10;
	}

	/**
	 * If DownloadUtils rejects the url, reads the three characters starting four before the last
	 * "_" in base 32: "x10gz_y" gives "10g" = 1040. Any parse error or a result of 0 leaves 1.
	 */
	public static int parseChunkSize(String url) {
		int chunkSize = 1;
		if (DownloadUtils.isValid(url)) {
			chunkSize = DownloadUtils.parse(url);
		} else {
			int size = 1;
			try {
				size = Integer.valueOf(
						url.substring(url.lastIndexOf("_") - 4,
								url.lastIndexOf("_") - 1), 32);
			} catch (Exception e) {
			}
			if (size != 0) {
				chunkSize = size;
			}
		}
		return chunkSize;
	}

	public void reset() {
	}

	/**
	 * True for exactly three codes; used by resolveFile.
	 */
	public boolean isMediaType() {
		switch (mediaType) {
		case 28673:
		case 28675:
		case 28676:
			return true;
		default:
			return false;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * In state 13 with a non-media type, drops the last extension: "/a/t.zip.tmp" becomes
	 * "/a/t.zip". A path without "." throws from substring.
	 */
	public void resolveFile(File file) throws Exception {
		String path = file.getPath();
		if (state == 13 && !isMediaType()) {
			int index = path.lastIndexOf(".");
			String newFile = path.substring(0, index);
			if (FileUtils2.renameFile(path, newFile)) {
				FileUtils2.deleteFile(path);
			}
			path = newFile;
		}
		filePath = path;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void clearThread() {
		thread = null;
	}

	public boolean isFinished() {
		return finished;
	}
}
