/*
 * Record of one download thread's slice of a file: thread id, start and end byte positions, bytes
 * completed and URL. There are no setters, so the values come only from the full constructor; the
 * no-argument form leaves the numbers at 0 and the URL null. toString omits the URL.
 */
package com.nordelor.coolsms.ui.store.zipdownload;

public class DownloadInfo{
	private int threadId;
	private int startPos;
	private int endPos;
	private int completeSize;
	private String url;
	
	public DownloadInfo(int threadId, int startPos, int endPos,
			int completeSize, String url) {
		super();
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
	}

    public DownloadInfo()
    {
    }
	
	public String getUrl() {
		return url;
	}
	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	@Override
	public String toString() {
		return "DownloadInfo [threadId=" + threadId + ", startPos=" + startPos
				+ ", endPos=" + endPos + ", compeleteSize=" + completeSize
				+ "]";
	}
	
	
}
