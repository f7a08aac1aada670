/*
 * Runs the downloads of one group, identified by its flag, each on its own thread, and shows their
 * progress and results in notifications. addTask starts one DownloadThread per file name, and that
 * thread streams the URL into name.tmp. finishTask or failTask then posts a final notification,
 * commitFile renames the .tmp to the real name on success or deletes it otherwise, and removeTask
 * drops the thread. The group reports through its callback: first the final path (dir + fileName)
 * or "fail", then null after each removal. cancel marks the thread so its read loop stops, and it
 * runs the same commit and removal steps on the caller's thread.
 */
package com.nordelor.coolsms.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.util.DirectoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DownloadTaskGroup {
	private int groupId = -1;
	private ArrayList tasks = null;
	/**
	 * Channel id that is passed to every builder; buildNotification creates the channel on Android
	 * 8 and later.
	 */
	private static final String DOWNLOAD_CHANNEL = "download";
	private NotificationManager notificationManager = null;
	private DownloadCallback callback = null;
	/**
	 * Last id handed out by makeNotificationId; it is shared by all groups and guarded by the
	 * class lock, so ids only grow.
	 */
	private static int lastNotificationId = -1;

	public static DownloadTaskGroup create(int groupId, DownloadCallback callback) {
		return new DownloadTaskGroup(groupId, callback);
	}

	public DownloadTaskGroup(int groupId, DownloadCallback callback) {
		this.groupId = groupId;
		this.callback = callback;
	}

	/**
	 * A bundle whose file name is already downloading in this group is refused; otherwise its
	 * thread is started at once and the call returns without waiting for it.
	 */
	public synchronized boolean addTask(Bundle bundle) {
		boolean result = false;
		if (bundle != null && !bundle.isEmpty()) {
			if (!hasTask(bundle)) {
				if (notificationManager == null) {
					notificationManager = (NotificationManager) MmsApp.getApplication()
							.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				DownloadThread thread = new DownloadThread(bundle);
				if (tasks == null) {
					tasks = new ArrayList();
				}
				tasks.add(thread);
				thread.start();
				result = true;
			}
		}
		return result;
	}

	public synchronized boolean cancel(Bundle bundle) {
		boolean result = false;
		DownloadThread thread = findTask(bundle);
		if (thread != null) {
			// Setting the state makes the read loop in runDownload stop after its current read;
			// commitFile then sees a non-success state, deletes the .tmp and reports "fail".
			thread.state = DownloadThread.STATE_CANCEL;
			commitFile(thread);
			removeTask(thread);
			result = true;
		}
		return result;
	}

	public int getId() {
		return groupId;
	}

	public synchronized int getTaskCount() {
		return tasks == null ? 0 : tasks.size();
	}

	public synchronized void release() {
		if (tasks != null) {
			tasks.clear();
			tasks = null;
		}
		notificationManager = null;
		callback = null;
	}

	@SuppressWarnings({
			"TryFinallyCanBeTryWithResources", "ClassNameDiffersFromFileName", "HardcodedFileSeparator"
	})
	protected void runDownload(DownloadThread thread) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		// reset clears the bundle, so a thread that was cancelled or removed before it ran does
		// nothing here.
		if (thread != null && thread.bundle != null && !thread.bundle.isEmpty()) {
			String url = thread.url;
			String dir = thread.dir;
			String fileName = thread.fileName;
			// Each run gets a fresh notification id, and an ongoing progress notification is built
			// before the connection opens.
			thread.assignNotificationId();
			thread.ensureNotification();
			final int kBufSize = 4096;
			final int kTimeOutMills = 45000;
			final int kOpenTimeOutMills = 60000;
			final int kUpdateCount = 50;
			if (url != null && DirectoryUtil.makeDir(dir) != null && fileName != null) {
				try {
					URL urlValue = new URL(url);
					Context context = MmsApp.getApplication();
					// On a WAP proxy network, unless the operator is OPERATOR_UNICOM, the
					// connection goes through the device's proxy, or through a fixed host on port
					// 80 when none is configured, with the longer 60 s timeouts; all other
					// networks connect directly with 45 s timeouts.
					if (NetworkUtil.isWapProxy(context)
							&& NetworkUtil.getOperatorType(context) != NetworkUtil.OPERATOR_UNICOM) {
						String proxyHost = NetworkUtil.getProxyHost(context);
						int proxyPort = NetworkUtil.getProxyPort(context);
						if (proxyHost == null || proxyPort <= 0) {
							proxyHost = "10.0.0.172";
							proxyPort = 80;
						}
						Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
						conn = (HttpURLConnection) urlValue.openConnection(proxy);
						conn.setConnectTimeout(kOpenTimeOutMills);
						conn.setReadTimeout(kOpenTimeOutMills);
					} else {
						conn = (HttpURLConnection) urlValue.openConnection();
						conn.setConnectTimeout(kTimeOutMills);
						conn.setReadTimeout(kTimeOutMills);
					}
					conn.setDoInput(true);
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// A cancel that arrived during connect keeps its state, so the read loop
						// below does not run and the .tmp is deleted.
						if (thread.state != DownloadThread.STATE_CANCEL) {
							thread.state = DownloadThread.STATE_LOADING;
						}
						// totalSize is the server's Content-Length, or -1 when the server sends
						// none.
						thread.totalSize = conn.getContentLength();
						thread.downloadedSize = 0;
						publishProgress(thread);
						is = conn.getInputStream();
						byte[] buffer = new byte[kBufSize];
						int len = 0;
						int count = 0;
						int downloadedSize = 0;
						File file = new File(dir, fileName + ".tmp");
						if (!file.exists()) {
							file.createNewFile();
						}
						fos = new FileOutputStream(file);
						// Progress is published every 50 reads, which is at most 50 × 4096 =
						// 204800 bytes (200K), rather than after each read.
						while ((len = is.read(buffer)) != -1
								&& thread.state != DownloadThread.STATE_CANCEL) {
							fos.write(buffer, 0, len);
							downloadedSize += len;
							count++;
							if (count == kUpdateCount) {
								thread.downloadedSize = downloadedSize;
								publishProgress(thread);
								count = 0;
							}
						}
						fos.flush();
						if (thread.state != DownloadThread.STATE_CANCEL) {
							thread.state = DownloadThread.STATE_SUCCESS;
							// Success sets downloaded equal to total so that the final
							// notification shows a full bar.
							thread.downloadedSize = thread.totalSize;
							finishTask(thread);
						} else {
							// On cancel the partial file is removed here; cancel's own commitFile
							// may already have deleted it.
							file.delete();
						}
					} else {
						thread.state = DownloadThread.STATE_FAIL;
						failTask(thread);
					}
				} catch (Exception e) {
					thread.state = DownloadThread.STATE_FAIL;
					failTask(thread);
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception e) {
						// close errors are ignored
					}
				}
			} else {
				thread.state = DownloadThread.STATE_FAIL;
				failTask(thread);
			}
		}
	}

	private void publishProgress(DownloadThread thread) {
		updateNotification(thread);
	}

	private void finishTask(DownloadThread thread) {
		if (thread != null && notificationManager != null) {
			// The progress notification is removed first; on success, a new one built with the
			// success state (done icon, not ongoing) is posted, and the reference is then cleared
			// so that reset leaves it showing.
			notificationManager.cancel(thread.notificationId);
			if (thread.state == DownloadThread.STATE_SUCCESS) {
				Notification notification = buildNotification(thread);
				thread.notification = null;
				thread.notification = notification;
				updateNotification(thread);
				thread.notification = null;
			}
			commitFile(thread);
			removeTask(thread);
		}
	}

	public void updateNotification(DownloadThread thread) {
		if (thread != null && thread.notification != null && notificationManager != null
				&& thread.sendNotification) {
			Context application = MmsApp.getApplication();
			int total = thread.totalSize;
			int downloaded = thread.downloadedSize;
			Notification notification = thread.notification;
			// The text is the failure string, the endContentText on success, or otherwise the
			// cancel string, which is also used when endContentText is null; sizes follow in whole
			// K, e.g. 153600 of 307200 bytes gives " (150K / 300K)".
			String stateStr = null;
			if (thread.state == DownloadThread.STATE_FAIL) {
				stateStr = application.getString(R.string.download_failed);
			} else if (thread.state == DownloadThread.STATE_SUCCESS) {
				stateStr = thread.endContentText;
			}
			if (stateStr == null) {
				stateStr = application.getString(R.string.download_cancel);
			}
			stateStr += " (" + (downloaded / 1024) + "K / " + (total / 1024) + "K)";
			notification.contentView.setTextViewText(R.id.state, stateStr);
			notification.contentView.setProgressBar(R.id.progressbar, total, downloaded, false);
			// A cancelled thread updates its views but never posts them.
			if (thread.state != DownloadThread.STATE_CANCEL) {
				notificationManager.notify(thread.notificationId, notification);
			}
		}
	}

	private void failTask(DownloadThread thread) {
		if (thread != null) {
			Notification notification = buildNotification(thread);
			// As in finishTask, the final notification is posted and then dropped from the thread
			// so that reset does not cancel it.
			thread.notification = null;
			thread.notification = notification;
			updateNotification(thread);
			thread.notification = null;
			commitFile(thread);
			thread.reset();
			removeTask(thread);
		}
	}

	private void commitFile(DownloadThread thread) {
		if (thread != null && thread.fileName != null) {
			try {
				// Only the .tmp file is checked: success renames it to the final name and reports
				// dir + fileName (e.g. ".../plugin/" + "emoji.plugin"), while every other outcome,
				// including a missing .tmp or a failed rename, reports "fail".
				File file = new File(thread.dir, thread.fileName + ".tmp");
				if (file != null && file.exists()) {
					if (thread.state == DownloadThread.STATE_SUCCESS) {
						if (file.renameTo(new File(thread.dir, thread.fileName))) {
							if (callback != null) {
								callback.onTaskUpdate(groupId, thread.dir + thread.fileName);
							}
						} else if (callback != null) {
							callback.onTaskUpdate(groupId, "fail");
						}
					} else {
						file.delete();
						if (callback != null) {
							callback.onTaskUpdate(groupId, "fail");
						}
					}
				} else if (callback != null) {
					callback.onTaskUpdate(groupId, "fail");
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onTaskUpdate(groupId, "fail");
				}
			}
		}
	}

	private synchronized void removeTask(DownloadThread thread) {
		if (thread != null && tasks != null) {
			// reset cancels the notification only if the thread still holds one; the null callback
			// value tells the service to check whether the group is now empty.
			thread.reset();
			tasks.remove(thread);
			if (callback != null) {
				callback.onTaskUpdate(groupId, null);
			}
		}
	}

	private boolean hasTask(Bundle bundle) {
		return findTask(bundle) != null;
	}

	/**
	 * Tasks are matched by file name alone, so two URLs with the same file name in one group count
	 * as one task.
	 */
	private DownloadThread findTask(Bundle bundle) {
		if (bundle != null && !bundle.isEmpty()) {
			String fileName = bundle.getString("file");
			if (fileName != null && tasks != null) {
				int size = tasks.size();
				DownloadThread thread;
				for (int i = 0; i < size; i++) {
					thread = (DownloadThread) tasks.get(i);
					if (thread != null && fileName.equals(thread.fileName)) {
						return thread;
					}
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private Notification buildNotification(DownloadThread thread) {
		Notification notification = null;
		if (thread != null && thread.fileName != null && thread.url != null
				&& thread.bundle != null) {
			// A thread that has not yet been assigned an id gets one here.
			if (thread.notificationId == -1) {
				thread.assignNotificationId();
			}
			Context application = MmsApp.getApplication();
			String tickerText = application.getString(R.string.download_start);
			try {
				if (thread.displayName != null) {
					tickerText = tickerText.replace("%s", thread.displayName);
				} else {
					tickerText = tickerText.replace("%s", thread.fileName);
				}
			} catch (Exception e) {
				tickerText = tickerText.replace("%s", "");
			}
			int icon = thread.state == DownloadThread.STATE_LOADING ? android.R.drawable.stat_sys_download
					: android.R.drawable.stat_sys_download_done;
			// For silent downloads the ticker is left out at the start and at the end, that is,
			// when downloaded is 0 or equal to total.
			if (thread.silent) {
				if (thread.downloadedSize == 0 || thread.downloadedSize == thread.totalSize) {
					tickerText = null;
				}
			}
			RemoteViews content = new RemoteViews(MmsApp.MESSAGING_PACKAGE_NAME,
					R.layout.notification);
			if (thread.displayName != null) {
				content.setTextViewText(R.id.textview, thread.displayName);
			} else {
				content.setTextViewText(R.id.textview, thread.fileName);
			}
			content.setTextViewText(R.id.state, application.getString(R.string.download_cancel));
			// The bar is indeterminate until updateNotification sets real values.
			content.setProgressBar(R.id.progressbar, thread.totalSize, thread.downloadedSize, true);
			// From Android 8 a notification shows only in a channel.
			if (Build.VERSION.SDK_INT >= 26) {
				((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
						.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL,
								application.getString(R.string.download_channel_name),
								NotificationManager.IMPORTANCE_LOW));
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(application, DOWNLOAD_CHANNEL);
			builder.setSmallIcon(icon).setTicker(tickerText).setWhen(System.currentTimeMillis())
					.setContent(content);
			notification = builder.build();
			// Tapping sends DownloadClickReceiver the task's bundle and its state at build time;
			// the url set as data keeps the intents of different tasks distinct, and
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same url.
			Intent intent = new Intent(application, DownloadClickReceiver.class);
			intent.setData(Uri.parse(thread.url));
			intent.putExtra("downstatue_key", thread.state);
			intent.putExtra("downbundle_key", thread.bundle);
			notification.contentIntent = PendingIntent.getBroadcast(application, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The notification can be swiped away only after a success; in every other state it
			// stays ongoing, and auto-cancel removes it once tapped.
			if (thread.state != DownloadThread.STATE_SUCCESS) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		return notification;
	}

	@SuppressWarnings("HardcodedFileSeparator")
	private class DownloadThread extends Thread {
		/**
		 * These values go into the state extra read by DownloadClickReceiver, where 4 means
		 * failed.
		 */
		public static final int STATE_FAIL = 4;
		public static final int STATE_CANCEL = 3;
		public static final int STATE_SUCCESS = 2;
		public static final int STATE_LOADING = 1;
		public int state = STATE_LOADING;
		public boolean sendNotification;
		public boolean silent = false;
		public Bundle bundle = null;
		public Notification notification = null;
		public int totalSize = 0;
		public int downloadedSize = 0;
		public int notificationId = -1;
		public String fileName = null;
		public String displayName = null;
		public String url = null;
		public String dir = null;
		public String endContentText = null;

		public DownloadThread(Bundle bundle) {
			this.bundle = bundle;
			if (this.bundle != null) {
				fileName = this.bundle.getString("file");
				displayName = this.bundle.getString("display_name");
				url = this.bundle.getString("url");
				dir = this.bundle.getString("dir");
				endContentText = this.bundle.getString("end_contenttext");
				// Notifications are shown unless send_notification is explicitly false.
				sendNotification = this.bundle.getBoolean("send_notification", true);
				silent = this.bundle.getBoolean("silent_download", false);
			}
		}

		public void assignNotificationId() {
			notificationId = makeNotificationId();
		}

		public void ensureNotification() {
			if (notification == null) {
				notification = buildNotification(this);
			}
		}

		/**
		 * Clearing the bundle and the strings means findTask no longer matches this thread and a
		 * later runDownload does nothing.
		 */
		public void reset() {
			if (notification != null && notificationId != -1) {
				notificationManager.cancel(notificationId);
			}
			notification = null;
			bundle = null;
			fileName = null;
			url = null;
			dir = null;
			endContentText = null;
			displayName = null;
		}

		@Override
		public void run() {
			runDownload(this);
		}

		/**
		 * Concatenates the day of month, hour, minute and second as decimal digits, e.g. day 5 at
		 * 14:07:09 gives "51479", which becomes 51479; if that is not above the last id handed
		 * out, the last id plus one is used instead, so ids issued in one process strictly
		 * increase.
		 */
		public int makeNotificationId() {
			Date now = new Date();
			int id = Integer.valueOf(String.format("%d%d%d%d", now.getDate(), now.getHours(),
					now.getMinutes(), now.getSeconds()));
			synchronized (DownloadTaskGroup.class) {
				if (id <= lastNotificationId) {
					id = lastNotificationId + 1;
				}
				lastNotificationId = id;
			}
			return id;
		}
	}
}
