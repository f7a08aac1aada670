/*
 * Captures the device log to a file by running the logcat command as a child process, then renames
 * the capture after the device and app build. start() clears the log buffer, launches logcat
 * writing to logcatoutput.log, schedules an automatic stop after stopMinutes and raises Loger to
 * verbose. saveLog() stops a running capture, prunes saved logs down to five and renames the
 * capture. The process, timer and debugging flag are shared static state, so start, stop and the
 * timer setup all hold the class lock.
 */
package com.nordelor.coolsms.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.sim.DualSimUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LogcatHelper {
	private static final String logDir = Environment.getExternalStorageDirectory() + "/COOLSMS/logcat/";
	/**
	 * "-v time" puts a timestamp on each line, "-f" writes to the file instead of stdout, and
	 * "*:V" keeps every tag at verbose level.
	 */
	private static final String[] logcatArgs = { "logcat", "-v", "time", "-f", logDir + "logcatoutput.log", "*:V" };
	private static final String[] clearArgs = { "logcat", "-c" };

	/**
	 * Non-null only while a capture runs, so a repeated start returns true without launching a
	 * second process.
	 */
	private static Process logcatProcess = null;
	private static Timer timer = null;
	private static TimerTask timerTask = null;

	private static boolean debugging = false;
	private static boolean enabled = true;
	/**
	 * Converted to milliseconds when the stop is scheduled: 2 gives 2 * 60 * 1000 = 120000 ms.
	 */
	private static int stopMinutes = 2;

	public synchronized static boolean start() {
		if (logcatProcess == null) {
			try {
				File file = new File(logDir + "logcatoutput.log");
				// Any earlier capture is removed so the new run starts with an empty file; if it
				// cannot be removed, start fails instead of writing into it.
				if (file.exists()) {
					if (!file.delete()) {
						Loger.w("Debuger", "StartLogCat failed to delete prev log file");
						return false;
					}
				}

				File dir = new File(logDir);
				if (!dir.exists())
					dir.mkdirs();
			} catch (SecurityException e) {
				Loger.w("Debuger", "StartLogCat SecurityException");
				return false;
			}

			try {
				// The clear command is awaited before the capture starts, so entries already in
				// the buffer are left out of the new file.
				logcatProcess = Runtime.getRuntime().exec(clearArgs);
				logcatProcess.waitFor();
				logcatProcess = Runtime.getRuntime().exec(logcatArgs);
			} catch (Exception e) {
				Loger.w("Debuger", "StartLogCat Exception:" + e.getMessage());
				// Reset so that a later start can try again.
				logcatProcess = null;
				return false;
			}

			scheduleStop();

			debugging = true;
			Loger.setLogLevel(Log.VERBOSE);
			Loger.startDebug();
		}

		return true;
	}

	private static String[] listErrorFiles() {
		File dir = new File(logDir);
		Loger.d("Debuger", "Looking for error files in " + dir.getAbsolutePath());

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The live capture file is excluded so that only saved logs are counted and
				// pruned.
				return name.endsWith(".log") && !name.equals("logcatoutput.log");
			}
		};

		return dir.list(filter);
	}

	private static void deleteOldLogs() {

		try {
			String[] files = listErrorFiles();
			// Nothing is pruned until there are more than five saved logs.
			if (files != null && files.length > 5) {
				ArrayList<String> names = new ArrayList<String>();
				for (String n : files) {
					names.add(n);
				}

				// Sorts names in reverse, so among names that differ only in their trailing
				// millisecond timestamp the newest come first. With seven such files, entries at
				// indices 5 and 6, the two oldest, are deleted and five are kept.
				Collections.sort(names, new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareNames((String) o1, (String) o2);
					}

					public int compareNames(String o1, String o2) {
						int r = o1.compareTo(o2);
						if (r != 0)
							r = -r;
						return r;
					}
				});
				for (int i = 5; i < names.size(); i++) {
					String fn = names.get(i);
					new File(logDir, fn).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String saveLog() {
		// The logcat process is stopped first so it no longer writes to the file that is about to
		// be renamed.
		if (debugging) {
			stop();
		}

		deleteOldLogs();

		String inname = logDir + "logcatoutput.log";
		File infile = new File(inname);
		String outname = null;
		if (infile.exists()) {
			// The name joins the device description and the current time in milliseconds, so each
			// save gets its own file.
			String baseName = logDir + "logoutput_" + buildLogName() + System.currentTimeMillis();
			outname = baseName + ".log";
			infile.renameTo(new File(outname));

			// When the renamed capture passes the FileUtils2 check and all.log exists, that file
			// is moved beside it with a "_coolsms" suffix, and the returned path then names that
			// second file. The result is null when there was no capture to save.
			if (FileUtils2.isLogFileValid(outname)) {
				File infile2 = new File("/sdcard/COOLSMS/all.log");
				if (infile2.exists()) {
					outname = baseName + "_coolsms.log";
					infile2.renameTo(new File(outname));
				}
			}
		}

		return outname;
	}

	private static String buildLogName() {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MODEL);
		sb.append("_");
		sb.append(Build.VERSION.RELEASE);
		sb.append("_");
		sb.append(DeviceUtils.getDeviceType());
		sb.append("_");
		sb.append(AppConfig.getAppVersionCodeString());
		sb.append("_");
		// "d" when the SIM id column is above zero, otherwise "s", followed by the column value
		// itself.
		if (DualSimUtil.getSimIdColumn() > 0)
			sb.append("d");
		else
			sb.append("s");
		sb.append(DualSimUtil.getSimIdColumn());
		sb.append("_");
		sb.append(Build.DISPLAY.trim());
		sb.append("_");
		sb.append(DeviceUtils.getDeviceFingerprint());
		sb.append("_");

		String result = sb.toString();
		// Lowercased and stripped of all whitespace so the resulting file name contains no spaces.
		result = result.toLowerCase(Locale.ENGLISH);
		result = result.replaceAll("\\s+", "");

		return result;
	}

	/**
	 * Called both from saveLog and from the timer thread; the class lock keeps the two from
	 * tearing down the process at the same time.
	 */
	private synchronized static void stop() {
		debugging = false;
		if (logcatProcess != null) {
			logcatProcess.destroy();
			logcatProcess = null;
		}
		cancelTimer();

		Loger.setLogLevel(100); // disable Loger.w, e, etc.
		Loger.stopDebug();
	}

	private static void scheduleStop() {
		// A pending timer is cancelled before a new one is created, because a cancelled Timer
		// cannot schedule again, and only one stop stays pending.
		synchronized (LogcatHelper.class) {
			if (timer != null)
				timer.cancel();
			timer = new java.util.Timer();
			timerTask = new java.util.TimerTask() {
				@Override
				public void run() {
					LogcatHelper.stop();
				}
			};
			timer.schedule(timerTask, stopMinutes * 60 * 1000);
		}
	}

	private static void cancelTimer() {
		synchronized (LogcatHelper.class) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timerTask = null;
		}
	}
}
