/*
 * Background service that runs download requests. Each start intent is posted to a single
 * HandlerThread, which groups tasks by their flag into DownloadTaskGroup objects and starts or
 * cancels them. Groups report back through one shared callback: a non-null value is forwarded to
 * the DownloadHelper callback registered for that flag, and a null value posts a remove message so
 * empty groups are dropped. When no groups remain, the service releases its partial wake lock and
 * stops itself.
 */
package com.nordelor.coolsms.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayList;

public class DownloadManagerService extends Service {
	/**
	 * Guards the static wake lock, which the static acquireWakeLock uses before the service exists
	 * and releaseWakeLock uses when it winds down.
	 */
	private static final Object LOCK = new Object();
	private static PowerManager.WakeLock wakeLock = null;
	private ArrayList downloads = null;
	private Handler handler = null;
	/**
	 * Message codes for the worker handler: msgStart carries an Intent in obj, and msgRemove
	 * carries a group flag in arg1.
	 */
	private final int msgStart = 1;
	private final int msgRemove = 3;
	private Looper looper = null;
	private DownloadCallback callback = null;

	/**
	 * The wake lock is taken before startService so that the request still runs if the CPU would
	 * otherwise sleep; the lock is not reference counted, so repeated calls hold a single lock.
	 */
	public static void startDownLoadService(Context context, Intent intent) {
		if (context != null && intent != null) {
			acquireWakeLock(context);
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ensureCallback();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("downbundle_key");
			// Intents without a non-empty bundle are dropped here and never reach the worker
			// thread.
			if (bundle != null && !bundle.isEmpty()) {
				sendStart(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloads != null) {
			downloads.clear();
			downloads = null;
		}
		handler = null;
		callback = null;
		// Quitting the looper ends the HandlerThread, and any messages still queued are discarded.
		if (looper != null) {
			looper.quit();
		}
		releaseWakeLock();
	}

	private void sendStart(Intent intent) {
		ensureHandler();
		Message msg = handler.obtainMessage(msgStart);
		if (msg != null) {
			msg.obj = intent;
			msg.sendToTarget();
		}
	}

	private void sendMessage(int arg1, int arg2) {
		ensureHandler();
		Message msg = handler.obtainMessage(arg1);
		if (msg != null) {
			msg.arg1 = arg2;
			msg.sendToTarget();
		}

	}

	private void ensureHandler() {
		if (handler == null) {
			// Created lazily on the first message; the single thread handles start, cancel and
			// remove requests one at a time, in the order they arrive.
			HandlerThread tread = new HandlerThread("DownloadManagerService", Process.THREAD_PRIORITY_BACKGROUND);
			tread.start();
			looper = tread.getLooper();
			handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					if (msg != null) {
						switch (msg.what) {
						case msgStart:
							Intent intent = (Intent) msg.obj;
							if (intent != null) {
								String action = intent.getAction();
								if (action != null) {
									boolean errorString = false;
									Bundle bundle = intent.getBundleExtra("downbundle_key");
									if (bundle != null) {
										int flag = bundle.getInt("flag");
										// A cancel or download that is refused (no such group, a
										// file name already in the group, an empty bundle) tries
										// to drop the group and stops the service if no groups are
										// left.
										if (action.equals(DownloadActions.ACTION_CANCEL)) {
											errorString = !cancelDownload(bundle, flag);
										} else if (action.equals(DownloadActions.ACTION_DOWNLOAD)) {
											errorString = !startDownload(bundle, flag);
										}
										if (errorString) {
											removeTask(flag);
											stopIfIdle();
										}
									}
								}
							}
							break;

						case msgRemove:
							int flag = msg.arg1;
							removeTask(flag);
							// Stopping is deferred while start messages are queued, so a request
							// that arrives just as the last group empties is not lost to stopSelf.
							if (!this.hasMessages(msgStart)) {
								stopIfIdle();
							}
							break;
						}
					}
				}
			};
		}
	}

	private boolean startDownload(Bundle bundle, int flag) {
		boolean result = false;
		DownloadTaskGroup group = findGroup(flag);
		if (group == null) {
			// A group is created on first use of a flag and shares the service's single callback.
			group = DownloadTaskGroup.create(flag, callback);
			addGroup(group);
		}

		if (group != null) {
			result = group.addTask(bundle);
		}

		return result;
	}

	private boolean cancelDownload(Bundle bundle, int flag) {
		DownloadTaskGroup group = findGroup(flag);
		if (group != null) {
			return group.cancel(bundle);
		}
		return false;
	}

	private DownloadTaskGroup findGroup(int id) {
		DownloadTaskGroup group = null;
		if (downloads != null) {
			int size = downloads.size();
			for (int i = 0; i < size; i++) {
				group = (DownloadTaskGroup) downloads.get(i);
				if (group != null && group.getId() == id) {
					return group;
				}
			}
		}
		return null;
	}

	private void addGroup(DownloadTaskGroup group) {
		if (group != null) {
			if (downloads == null) {
				downloads = new ArrayList();
			}
			downloads.add(group);
		}
	}

	private void ensureCallback() {
		if (callback == null) {
			callback = new DownloadCallback() {
				@Override
				public void onTaskUpdate(int flag, String value) {
					// The value comes from DownloadTaskGroup: a path or "fail" is a result for the
					// registered callback, while null means a task has left its group.
					if (value != null) {
						DownloadCallback callback = DownloadHelper.getCallback(flag);
						if (callback != null) {
							// 4 reports a failed download, 1 a finished one
							if ("fail".equals(value)) {
								callback.onTaskUpdate(4, value);
							} else {
								callback.onTaskUpdate(1, value);
							}
						}
					} else {
						// The removal is posted so that it runs on the worker thread that owns the
						// group list, whichever thread the group calls from.
						sendMessage(msgRemove, flag);
					}
				}
			};
		}
	}

	private void removeTask(int flag) {
		DownloadTaskGroup group = findGroup(flag);
		if (group != null) {
			// A group is discarded only once it has no tasks, so a group with a download still
			// running survives the remove message.
			if (group.getTaskCount() <= 0) {
				group.release();
				downloads.remove(group);
			}
		}
	}

	private void stopIfIdle() {
		// The service also stops when the group list was never created.
		if (downloads == null || downloads.size() <= 0) {
			releaseWakeLock();
			stopSelf();
		}
	}

	private static void acquireWakeLock(Context context) {
		synchronized (LOCK) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// A partial lock keeps the CPU running with the screen off; with reference
				// counting off, one release undoes any number of acquires.
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadManagerService");
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		synchronized (LOCK) {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
