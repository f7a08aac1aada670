package com.nordelor.coolsms.ui.store.zipdownload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one URL into a local file with several threads. Each thread fetches its own byte range
 * through an HTTP Range header and reports progress to the handler.
 */
public class SegmentedDownloader {
	private Handler handler;
	private String url; 
	private String localPath;
	private int threadCount; 
	// 1 = idle, 2 = downloading, 3 = paused
	private int state = 1;
	private List segments; 
	private int fileSize;
	private Context context;
	private ThemeDetail contentInfo;
	private int downloadType;

	public SegmentedDownloader( String url, String localPath,
			int threadCount, Context context,Handler handler,ThemeDetail contentInfo,int downloadType) {
		this.url = url;
		this.localPath = localPath;
		this.threadCount = threadCount;
		this.handler = handler;
		this.context = context;
		this.downloadType=downloadType;
		this.contentInfo=contentInfo;
	}
	public boolean isDownloading(){
		return state == 2;
	}
	/**
	 * Prepares the local file and splits the download into one segment per thread. Without a
	 * file size it reports a failure (what 2) to the handler and returns null.
	 */
	public LoadInfo prepare() {
		// The document to download the file fill to local
		prepareFile();
		if (fileSize <= 0) {
			Message message = Message.obtain();
			message.what = 2;
			Bundle bundle = new Bundle();
			bundle.putSerializable("contentInfoBO", contentInfo);
			message.setData(bundle);
			handler.sendMessage(message);
			return null;
		}
		// which partition cuts file sizes of each download thread to complete
		int size = fileSize / threadCount;
		// threadCount must be at least 1, because zero makes the division above throw.
		segments = new ArrayList();
		// With fileSize 1000 and threadCount 3, size is 333, so these segments cover 0–332 and
		// 333–665. The last one below gets 666–999, which absorbs the remainder.
		for (int i = 0; i < threadCount - 1; i++) {
			// Each thread starts with nothing downloaded
			int complete = 0;
			// set the start and end point of each partition download files
			DownloadInfo downloadInfo = new DownloadInfo(i, i * size + complete, (i+1)*size -1, complete, url);
			segments.add(downloadInfo);
		}
		// the last segment takes the rest of the file
		DownloadInfo downloadInfo = new DownloadInfo(threadCount - 1,
				(threadCount - 1) * size, fileSize - 1, 0, url);
		segments.add(downloadInfo);
		
		return new LoadInfo(fileSize, 0, url);
	}
	/**
	 * Document fill to the local
	 */
	private void prepareFile() {
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// This is -1 when the server sends no length, which prepare() reports as a failure.
			// Every range computed in prepare() is derived from this value.
			fileSize = conn.getContentLength(); // Get the size of the download file
			File fileParent = new File(localPath);
			if (!fileParent.exists()) {
				ImageStorage.createImageDir();
				fileParent.createNewFile();
			} 
			// Presizing the file to its full length lets each thread seek and write its own range
			// independently and in any order.
			RandomAccessFile accessFile = new RandomAccessFile(fileParent, "rwd");
			try {
				accessFile.setLength(fileSize);
			} finally {
				accessFile.close();
				conn.disconnect();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void start() {
		// Only works after prepare() has built the segments. Calling it again while downloading
		// does nothing.
		if (segments != null && state != 2) {
			state = 2;
			for (Object segment : segments) {
				DownloadInfo thread = (DownloadInfo) segment;
					new DownloadThread(thread.getThreadId(),
							thread.getStartPos(), thread.getEndPos(),
							thread.getCompleteSize(), thread.getUrl()).start();
			}
		}
	}
	/**
	 * Pause Download
	 */
	public void pause() {
		// Only sets the flag. Running threads check it after each chunk, so each may still write
		// one more 4096-byte buffer.
		state = 3;
	}
	 public void reset(){
		 state = 1;
	 }
	public class DownloadThread extends Thread {
		private int index;
		private int start;
		private int end;
		private int downloaded;
		private String url;

		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile accessFile = null;
			InputStream inputStream = null;
			try {
				URL downUrl = new URL(url);
				conn = (HttpURLConnection) downUrl.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// The end of the range is inclusive, and the request resumes at start plus what
				// this thread already has.
				conn.setRequestProperty("Range", "bytes=" + (start + downloaded)
						+ "-" + end);// set download portion of information
				accessFile = new RandomAccessFile(localPath, "rwd");
				// seek to this thread's part of the file
				accessFile.seek(start + downloaded);
				inputStream = conn.getInputStream();
				byte[] buffer = new byte[4096];
				int offset = 0;
				while ((offset = inputStream.read(buffer)) != -1) {
					accessFile.write(buffer, 0, offset); // Read the data and write to the local file
					downloaded += offset;
					Message message = Message.obtain();
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("downloadUrl", url);
					// This is this thread's own byte count, not the whole file's, so a receiver
					// needs the sum over all threads.
					bundle.putInt("compeleteSize", downloaded);
					bundle.putInt("fileSize", fileSize);
					bundle.putString("localFile", localPath);
					bundle.putInt("type", downloadType);
					bundle.putSerializable("contentInfoBO", contentInfo);
					message.setData(bundle);
					handler.sendMessage(message);
					if (state == 3) {
						return;
					}
				}		
			} catch (Exception e) {
				Message message = Message.obtain();
				// what 2 marks a failed thread, while what 1 above marks progress.
				message.what = 2;
				Bundle bundle = new Bundle();
				bundle.putSerializable("contentInfoBO", contentInfo);
				message.setData(bundle);
				handler.sendMessage(message);
				e.printStackTrace();
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				if (conn !=null)
					try {
						conn.disconnect();
					} catch (Throwable e) {
					}
				if (accessFile != null)
					try {
						accessFile.close();
					} catch (IOException e) {
					}
			}
		}
		public DownloadThread(int index, int start, int end, int downloaded,
				String url) {
			this.index = index;
			this.start = start;
			this.end = end;
			this.downloaded = downloaded;
			this.url = url;
		}
	}
}
