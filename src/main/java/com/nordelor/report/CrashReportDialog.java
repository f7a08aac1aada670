/*
 * Crash screen that takes the report file name and stack from the launching intent and removes the
 * crash notification when it opens. It lets the user either send the report through the
 * TimeReporter singleton or end the process.
 */
package com.nordelor.report;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.util.ChannelConfig;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.sms.R;

public class CrashReportDialog extends BasicActivity {

	/** The report file name. */
	String reportFileName = null;

	/** The report stack. */
	String reportStack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ft);
		initialize();
		this.reportFileName = getIntent().getStringExtra("REPORT_FILE_NAME");
		this.reportStack = getIntent().getStringExtra("REPORT_STACK");
		Button sendButton = (Button) findViewById(R.id.vd);
		Button exitButton = (Button) findViewById(R.id.ve);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CrashReportDialog.this.sendReport();
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CrashReportDialog.this.exitApp();
			}
		});
		// If cancelling the notification fails, the error is ignored so the dialog still opens.
		try {
			cancelNotification();
		} catch (Throwable e) {
		}
	}

	@Override
	protected void initialize() {
		super.initialize();
	}

	protected void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
		notificationManager.cancel(666);
	}

	private void sendReport() {
		try {
			TimeReporter reporter = TimeReporter.getInstance();
			// ReportSender is an inner class, so it is created through the reporter instance; the
			// name and stack are null if the intent lacked those extras.
			TimeReporter.ReportSender sender = reporter.new ReportSender();
			sender.setFileName(this.reportFileName);
			sender.setStack(this.reportStack);
			sender.start();
		} catch (Exception e) {
			Loger.e("crash", "", e);
		}
		// The dialog closes whether or not starting the sender threw.
		finish();
	}

	private void exitApp() {
		finish();
		// finish alone would leave the process running; exit(0) ends it after the activity is
		// asked to close.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the current channel equals ChannelConfig.DEFAULT, which
		// resets the channel config and keeps the dialog open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String channel = ChannelConfig.getInstance().getCurrent();
			if (channel != null && ChannelConfig.DEFAULT.equals(channel)) {
				ChannelConfig.getInstance().reset();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
