/*
 * Downloads one store item for a DownloadTask2 on a background thread, resuming from a partial
 * file and reporting to an optional MediaEventListener. run holds a partial wake lock and loops.
 * Each pass builds a GET whose timeouts come from the shared BackoffPolicy, and performRequest
 * reads the partial file, checks the network, sets the Range header, validates the status and
 * headers, then streams the body to disk or unpacks a JSON payload. Retryable connection failures
 * are handed to the backoff policy before another pass; cancellation, an expired link or other
 * errors end the run. The task fields downloadedBytes, progress, chunkSize and name carry state
 * from one step to the next.
 */
package com.nordelor.coolsms.ui.store.download;

import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.util.Base642;
import com.nordelor.coolsms.util.DirectoryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunner implements Runnable {

	private DownloadTask2 task;
	/**
	 * Optional; every notify method checks it for null, so a runner without a listener still
	 * downloads.
	 */
	private MediaEventListener listener = null;
	private Context context = MmsApp.getApplication();
	/**
	 * One instance serves every retry pass of this runner, and its getDelay supplies the timeouts
	 * of each request.
	 */
	private BackoffPolicy retryPolicy;
	/**
	 * Created at the start of run, then closed and cleared in its finally block.
	 */
	private AndroidHttpClient httpClient;

	public DownloadRunner(DownloadTask2 task, MediaEventListener listener) {
		super();
		this.listener = listener;
		this.task = task;
		retryPolicy = new BackoffPolicy();
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = null;
		boolean finish = false;
		try {
			// A partial wake lock keeps the CPU awake during the transfer; the finally block
			// releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZEROSMSSTORE");
			wakeLock.acquire();
			httpClient = AndroidHttpClient.newInstance("GOSMS/" + AppConfig.getAppVersionName());
			// Task state is reset before performRequest reads resume data from disk.
			task.reset();
			prepareDirectory(task);
			// The URL is read once, so every retry pass requests the same address.
			String url = task.url;
			while (!finish) {
				// The proxy is read again on each pass, so a network change between retries is
				// picked up.
				ConnRouteParams.setDefaultProxy(httpClient.getParams(), NetworkUtil.getHttpProxy(context));
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParams = httpGet.getParams();
				// The backoff delay is read fresh each pass, after any onFailure call, and used
				// for both the connect and the socket timeout.
				HttpConnectionParams.setConnectionTimeout(httpParams, retryPolicy.getDelay());
				HttpConnectionParams.setSoTimeout(httpParams, retryPolicy.getDelay());
				// Make the request for download
				try {
					if (Build.VERSION.SDK_INT >= 14) {
						// Tags this thread's traffic with the hash of the URL host, or 0 when the
						// URL is empty; the finally block clears the tag.
						TrafficStats.setThreadStatsTag(TextUtils.isEmpty(task.url) ? 0 : Uri.parse(task.url).getHost().hashCode());
					}
					performRequest(task, httpClient, httpGet);
					// don't retry the request
					finish = true;
					notifyFinished();
				} catch (ConnectionException re) { // connection error, retry
					// Retryable failures return to the loop; apart from success, only an exception
					// or task.isFinished() leaves it, so when retrying stops depends on the
					// policy.
					retryPolicy.onFailure(re);
				} finally {
					// Aborting releases the connection whether the pass succeeded or failed.
					httpGet.abort();
				}
				// Cancellation is checked after every pass, including a successful one, and its
				// exception is caught below without any listener event.
				if (task.isFinished()) {
					throw new CancelledException();
				}
			}
		} catch (ExpiredLinkException e) {
			// An expired link sends the -8195 event, while network and other failures send -8193.
			notifyStarted();
		} catch (CancelledException cancel) {
		} catch (NoNetworkException noNetwork) {
			notifyConnecting();
		} catch (Exception e) {
			notifyConnecting();
		} finally {
			if (wakeLock != null) {
				wakeLock.release();
			}
			// Cleanup runs on every exit path: release the lock, detach the thread from the task,
			// clear the traffic tag, close the client.
			task.clearThread();
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				TrafficStats.clearThreadStatsTag();
			}
			if (null != httpClient) {
				httpClient.close();
				httpClient = null;
			}
		}
	}

	/**
	 * Ensures the category directory exists before any partial or final file is written in it;
	 * both branches do the same.
	 */
	private void prepareDirectory(DownloadTask2 task) {
		if (task.isCancelled()) {
			DirectoryUtil.makeDir(task.category);
		} else {
			DirectoryUtil.makeDir(task.category);
		}
	}

	/**
	 * The steps run in this order because each feeds the next: checkResumeFile sets
	 * downloadedBytes, which addRangeHeader turns into the Range header. For a 1000-byte partial
	 * file the request asks for bytes=1000-. A 206 reply keeps that offset, while a 200 means the
	 * whole file was sent, so the offset is reset to 0 and writing starts at the beginning.
	 */
	private void performRequest(DownloadTask2 task, HttpClient client, HttpGet httpGet) throws ConnectionException, ExpiredLinkException, CancelledException, NoNetworkException, Exception {
		checkResumeFile(task);
		// A zero-length update changes no count, but it checks cancellation and emits a progress
		// event before connecting.
		updateProgress(0);
		checkNetwork();
		addRangeHeader(task, httpGet);
		HttpResponse response = executeRequest(client, httpGet);
		if (response.getStatusLine().getStatusCode() == 200) {
			task.downloadedBytes = 0;
		}
		if (task.isFinished()) {
			throw new CancelledException();
		}
		handleResponseHeaders(task, response);
		HttpEntity entity = response.getEntity();
		handleEntity(task, entity);
	}

	/**
	 * Resume data applies only to raw downloads with a cache key. An empty partial file is
	 * deleted; otherwise its length becomes the resume offset and the task is flagged failed.
	 */
	private void checkResumeFile(DownloadTask2 task) {
		if (!TextUtils.isEmpty(task.cacheKey) && !task.cached) {
			File partial = new File(task.category, task.cacheKey);
			if (partial.exists()) {
				long downloadedBytes = partial.length();
				if (downloadedBytes == 0) {
					partial.delete();
				} else {
					task.downloadedBytes = downloadedBytes;
					task.failed = true;
				}
			}
		}
	}

	private void checkNetwork() throws NoNetworkException {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			throw new NoNetworkException();
		}
	}

	/**
	 * Only 200, 206, 204 and 301 are returned. Any other status throws an IOException inside the
	 * try, which the last catch handles. With a non-empty body, 401 or 403 becomes a retryable
	 * ConnectionException and any other code a ServerError; with no body a generic error is
	 * thrown. The more specific IOException subclasses are caught first and mapped to
	 * ConnectionException, so timeouts, refused connections and unknown hosts are retried.
	 */
	private HttpResponse executeRequest(HttpClient client, HttpGet httpGet) throws ConnectionException,Exception {
		HttpResponse response = null;
		try {
			response = client.execute(httpGet);
			final int code = response.getStatusLine().getStatusCode();
			if (code == 200 || code == 206 || code == 204 || code == 301) {
				return response;
			}
			throw new IOException();
		} catch (SocketTimeoutException e) {
			throw new ConnectionException();
		} catch (ConnectException ce) {
			throw new ConnectionException();
		} catch (SocketException e) {
			throw new ConnectionException();
		} catch (ConnectTimeoutException e) {
			throw new ConnectionException();
		} catch (UnknownHostException e) {
			throw new ConnectionException();
		} catch (MalformedURLException e) {
			throw new RuntimeException("Bad URL " + httpGet.getURI().toString(), e);
		} catch (IOException e) {
			if (response == null) {
				throw new Exception("NoConnectionError");
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (response.getEntity().getContentLength() > 0) {
				if(statusCode == 401 || statusCode == 403){
					throw new ConnectionException();
				}else{
					throw new Exception("ServerError");
				}
			}
			throw new Exception("networkResponse");
		}
	}

	/**
	 * Always sent, even at offset 0, where bytes=0- asks for the whole file.
	 */
	private void addRangeHeader(DownloadTask2 task, HttpGet httpGet) {
		final String pbyte = "bytes=" + task.downloadedBytes + "-";
		httpGet.addHeader("Range", pbyte);
	}

	/**
	 * Either an Expired header equal to expired or a Location containing the error-page URL ends
	 * the run as an expired link. A File-Length value that is not an integer throws
	 * NumberFormatException, which run reports as a general failure.
	 */
	private void handleResponseHeaders(DownloadTask2 task, HttpResponse response) throws ExpiredLinkException,Exception {
		Header expired = response.getFirstHeader("Expired");
		if (expired != null) {
			String headerValue = expired.getValue();
			if (!TextUtils.isEmpty(headerValue) && headerValue.equals("expired")) {
				throw new ExpiredLinkException();
			}
		}
		Header location = response.getFirstHeader("Location");
		if (location != null) {
			String headerValue = location.getValue();
			if (!TextUtils.isEmpty(headerValue) && headerValue.contains("http://store.example/error/404/404.htm")) {
				throw new ExpiredLinkException();
			}
		}
		Header length = response.getFirstHeader("File-Length");
		if (length != null) {
			task.chunkSize = Integer.parseInt(length.getValue());
		}
		Header name = response.getFirstHeader("GOSMS_FN");
		if (name != null) {
			// The server-supplied name is URL-decoded as UTF-8, then stripped of path and reserved
			// characters before it becomes the task name.
			task.setName(sanitizeFileName(URLDecoder.decode(name.getValue(), "UTF-8")));
		}
		Header checksum = response.getFirstHeader("ETag");
		if (checksum != null) {
			task.checksum = checksum.getValue();
		}

	}

	/**
	 * Cancellation is checked again before anything is written; cached tasks carry a JSON payload
	 * instead of raw file bytes.
	 */
	private void handleEntity(DownloadTask2 task, HttpEntity entity) throws JSONException,CancelledException,Exception {
		if (task.isFinished()) {
			throw new CancelledException();
		}
		if (!task.cached) {
			chooseFileName(task);
			writeToFile(task, entity);
		}else {
			saveJsonEntity(task, entity);
		}
	}

	/**
	 * When the name is taken, prefixes 1 through 7 are tried in order, then the current time in
	 * milliseconds. For example, with a.png and 1a.png present the task is renamed 2a.png. Returns
	 * true only when a rename happened.
	 */
	private boolean chooseFileName(DownloadTask2 task) {
		boolean conflict = true;
		if (new File(task.category, task.name).exists()) {
			int i = 0;
			String checkName = null;
			while (i++ < 7) {
				checkName = i + task.name;
				if (!new File(task.category, checkName).exists()) {
					break;
				}
				checkName = null;
			}
			if (checkName == null) {
				checkName = System.currentTimeMillis() + task.name;
			}
			task.setName(checkName);
		} else {
			conflict = false;
		}
		return conflict;
	}

	/**
	 * Body bytes go into the partial file named by cacheKey, starting at the resume offset, so an
	 * interrupted transfer can resume later. Only after the whole body is written is the file
	 * renamed to the task name.
	 */
	private void writeToFile(DownloadTask2 task, HttpEntity entity) throws IOException,Exception {
		RandomAccessFile out = null;
		BufferedInputStream in = null;
		File partial = new File(task.category, task.cacheKey);
		try {
			out = new RandomAccessFile(partial, "rw");
			out.seek(task.downloadedBytes);
			in = new BufferedInputStream(entity.getContent());
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				// Each chunk advances progress and may throw CancelledException, which leaves the
				// partial file in place for a later resume.
				updateProgress(length);
			}
			// Streams are nulled after closing so the finally block does not close them a second
			// time.
			in.close();
			in = null;
			out.close();
			out = null;
			File dest = new File(task.category, task.name);
			partial.renameTo(dest);
			task.resolveFile(dest);
		} finally {
			try {
				// Consuming the entity releases the connection; an error here is ignored so it
				// cannot mask an earlier exception.
				entity.consumeContent();
			} catch (IOException ignored) {
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Reads the body as one JSON array, joining its lines without line breaks. Every entry's
	 * fileName is validated and set as the task name, so the last entry's name remains. Only
	 * entries with isBig true set filePath and have their Base64 imgData written to disk.
	 */
	private void saveJsonEntity(DownloadTask2 task, HttpEntity entity) throws JSONException,Exception {
		StringBuilder sb = new StringBuilder();
		FileOutputStream out = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line =br.readLine();
			while(line!=null){
				sb.append(line);
				line =br.readLine();
			}
			// 解析json数据
			JSONArray jsonArray = new JSONArray(sb.toString());
			for(int i =0;i < jsonArray.length();i++){
				JSONObject object = jsonArray.getJSONObject(i);
				String fileName = object.getString("fileName");
				// Rejecting path-like names keeps each written file inside task.category.
				if (!isPlainFileName(fileName)) {
					throw new IOException("Invalid file name");
				}
				task.name = fileName;
				File f = new File(task.category,fileName);
				if (object.getBoolean("isBig")) {
					task.filePath = f.getPath();
					byte[] data = Base642.decode(object.getString("imgData"));
					out = new FileOutputStream(f);
					out.write(data);
					out.flush();
					out.close();
					out = null;
				}
			}
		}finally{
			try {
				entity.consumeContent();
			} catch (IOException ignored) {
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * File.getName returns the last path segment, so any name containing a separator fails the
	 * equality check. For example, ../x.png gives x.png and is rejected; empty, . and .. are
	 * rejected too.
	 */
	private boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	/**
	 * Adds to the running byte count, throws CancelledException once the task is finished, and
	 * reports progress against chunkSize.
	 */
	private void updateProgress(int progress) throws CancelledException {
		task.progress += progress;
		if (task.isFinished()) {
			throw new CancelledException();
		}
		if (listener != null) {
			listener.event(-8196, task.progress, task.chunkSize, task);
		}
	}

	private void notifyStarted() {
		if (listener != null) {
			listener.event(-8195, -1, -1, task);
		}
	}

	private void notifyConnecting() {
		if (listener != null) {
			listener.event(-8193, -1, -1, task);
		}
	}

	private void notifyFinished() {
		if (listener != null) {
			listener.event(-8194, task.progress, task.chunkSize, task);
		}
	}
	
	/**
	 * Removes each reserved file-name character, both slashes, and spaces; null passes through
	 * unchanged. For example, my photo?.png becomes myphoto.png.
	 */
	public String sanitizeFileName(String text) {
		if (text != null) {
			text = text.replace("\\", "");
			text = text.replace("/", "");
			text = text.replace(":", "");
			text = text.replace("*", "");
			text = text.replace("?", "");
			text = text.replace("\"", "");
			text = text.replace("<", "");
			text = text.replace(">", "");
			text = text.replace("|", "");
			text = text.replace(" ", "");
		}
		return text;
	}

	/**
	 * Raised by checkNetwork before connecting; run reports it the same way as other failures.
	 */
	private class NoNetworkException extends Exception {
	}

	/**
	 * Signals that the task finished or was cancelled mid-run; run catches it silently.
	 */
	private class CancelledException extends Exception {
	}
}
