package com.nordelor.coolsms.background;

import android.os.Handler;
import android.os.HandlerThread;

import com.nordelor.coolsms.util.Loger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's periodic background work on one background thread while the process lives.
 * schedule(hours, name, task) runs the task a minute from now and then every given number of
 * hours; scheduling a name again replaces the earlier task.
 */
public class BackgroundTaskManager {

	private static final String TAG = "BackgroundTaskManager";
	private static final long FIRST_DELAY_MS = 60 * 1000L;
	private static BackgroundTaskManager instance;

	// A looper thread, so the delays follow the system uptime clock (SystemClock.uptimeMillis).
	private final Handler handler;
	private final Map<String, Runnable> tasks = new HashMap<String, Runnable>();

	private BackgroundTaskManager() {
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static synchronized BackgroundTaskManager getInstance() {
		if (instance == null) {
			instance = new BackgroundTaskManager();
		}
		return instance;
	}

	public synchronized void schedule(int intervalHours, final String name, final Runnable task) {
		cancel(name);
		final long period = TimeUnit.HOURS.toMillis(Math.max(1, intervalHours));
		Runnable safe = new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					Loger.e(TAG, name + " failed", t);
				}
				synchronized (BackgroundTaskManager.this) {
					if (tasks.get(name) == this) {
						handler.postDelayed(this, period);
					}
				}
			}
		};
		tasks.put(name, safe);
		handler.postDelayed(safe, FIRST_DELAY_MS);
	}

	public synchronized void cancel(String name) {
		Runnable r = tasks.remove(name);
		if (r != null) {
			handler.removeCallbacks(r);
		}
	}
}
