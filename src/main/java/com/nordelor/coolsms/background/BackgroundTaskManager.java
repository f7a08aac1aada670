package com.nordelor.coolsms.background;

import com.nordelor.coolsms.util.Loger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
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

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final Map<String, ScheduledFuture<?>> tasks = new HashMap<String, ScheduledFuture<?>>();

	public static synchronized BackgroundTaskManager getInstance() {
		if (instance == null) {
			instance = new BackgroundTaskManager();
		}
		return instance;
	}

	public synchronized void schedule(int intervalHours, final String name, final Runnable task) {
		cancel(name);
		Runnable safe = new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					Loger.e(TAG, name + " failed", t);
				}
			}
		};
		long period = TimeUnit.HOURS.toMillis(Math.max(1, intervalHours));
		tasks.put(name, executor.scheduleAtFixedRate(safe, FIRST_DELAY_MS, period, TimeUnit.MILLISECONDS));
	}

	public synchronized void cancel(String name) {
		ScheduledFuture<?> f = tasks.remove(name);
		if (f != null) {
			f.cancel(false);
		}
	}
}
