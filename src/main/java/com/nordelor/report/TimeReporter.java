package com.nordelor.report;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;

import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The crash reporter. Once it has a context it catches every uncaught exception: it writes the
 * stack trace to a report file, posts notification 666 (icon and texts from the config that
 * CrashReportInitializer builds) that opens CrashReportDialog with the file name and the stack,
 * and then lets the previous handler end the process. The dialog's "send" runs a ReportSender,
 * which POSTs the report to {@link #sReportUrl} and deletes the file once the server took it.
 */
public class TimeReporter implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "TimeReporter";
	public static final int NOTIFICATION_ID = 666;
	public static final String EXTRA_REPORT_FILE_NAME = "REPORT_FILE_NAME";
	public static final String EXTRA_REPORT_STACK = "REPORT_STACK";
	private static final String CHANNEL_ID = "crash_report";
	private static final String REPORT_DIR = "crash_reports";

	/** Where reports go; a test points it at a local server. */
	public static String sReportUrl = "http://crash.example/report";

	private static TimeReporter sInstance;

	private Context mContext;
	private Bundle mConfig = new Bundle();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private long mStartTime;
	private Debug.MemoryInfo mStartMemoryInfo;

	private TimeReporter() {
	}

	public static synchronized TimeReporter getInstance() {
		if (sInstance == null) {
			sInstance = new TimeReporter();
		}
		return sInstance;
	}

	public void setConfig(Bundle config) {
		mConfig = config != null ? config : new Bundle();
	}

	public void setContext(Context context) {
		mContext = context;
		if (mStartTime == 0) {
			mStartTime = System.currentTimeMillis();
			mStartMemoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(mStartMemoryInfo);
		}
		if (mDefaultHandler == null) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/** When the app started (the reporter got its context), in ms. */
	public long getStartTime() {
		return mStartTime;
	}

	/** The process's memory at start, or null before the start. */
	public Debug.MemoryInfo getStartMemoryInfo() {
		return mStartMemoryInfo;
	}

	/** "yyyy-MM-dd HH:mm:ss" in local time. */
	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			handleException(ex);
		} catch (Throwable t) {
			Loger.e(TAG, "crash report failed", t);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/** Writes the report file and posts the notification; returns the report file's name. */
	public String handleException(Throwable ex) {
		if (mContext == null || ex == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String stack = sw.toString();
		String fileName = "stack-" + System.currentTimeMillis() + ".txt";
		File file = new File(getReportDir(), fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(stack.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Loger.e(TAG, "cannot write " + file, e);
		}
		notifyCrash(fileName, stack);
		return fileName;
	}

	private File getReportDir() {
		File dir = new File(mContext.getFilesDir(), REPORT_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private void notifyCrash(String fileName, String stack) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Intent intent = new Intent().setClassName(mContext, "com.nordelor.report.CrashReportDialog");
		intent.putExtra(EXTRA_REPORT_FILE_NAME, fileName);
		intent.putExtra(EXTRA_REPORT_STACK, stack);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					text("RES_NOTIF_TITLE"), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		builder.setSmallIcon(mConfig.getInt("RES_NOTIF_ICON", android.R.drawable.stat_notify_error))
				.setTicker(text("RES_NOTIF_TICKER_TEXT"))
				.setContentTitle(text("RES_NOTIF_TITLE"))
				.setContentText(text("RES_NOTIF_TEXT"))
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	private String text(String key) {
		int id = mConfig.getInt(key, 0);
		return id != 0 ? mContext.getString(id) : "";
	}

	/** Sends one report in the background. */
	public class ReportSender extends Thread {

		private String mFileName;
		private String mStack;

		public void setFileName(String fileName) {
			mFileName = fileName;
		}

		public void setStack(String stack) {
			mStack = stack;
		}

		@Override
		public void run() {
			if (mStack == null) {
				return;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(sReportUrl).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				if (mContext != null) {
					conn.setRequestProperty("X-Package", mContext.getPackageName());
				}
				OutputStream out = conn.getOutputStream();
				out.write(mStack.getBytes("UTF-8"));
				out.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && mFileName != null && mContext != null) {
					new File(getReportDir(), mFileName).delete();
				}
			} catch (IOException e) {
				Loger.w(TAG, "report not sent: " + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
