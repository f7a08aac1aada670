/*
 * Sets up crash reporting by giving the TimeReporter singleton a Bundle of notification and dialog
 * resource ids plus the application context.
 */
package com.nordelor.report;

import android.app.Application;
import android.os.Bundle;

import com.nordelor.coolsms.util.Loger;
import com.nordelor.sms.R;

/**
 *
 * 错误日志上报初始化
 */
public class CrashReportInitializer {
	/** The application. */
	private Application application = null;
	
	/**
	 * Initialize.
	 *
	 * @param app the app
	 */
	public void initialize(Application app) {
		// The application must be stored before configure runs, since configure reads its package
		// name and context.
		this.application = app;
		configure();
	}
	
	/**
	 * Configure.
	 */
	private void configure() {
		Loger.d("ACRA", "ACRA is enabled for " + this.application.getPackageName() + ", intializing...");
		TimeReporter reporter = TimeReporter.getInstance();		
		reporter.setConfig(buildReportConfig());
		reporter.setContext(this.application.getApplicationContext());
	}
	
	public Bundle buildReportConfig() {
		// The keys name the notification icon, ticker, title and text, and the dialog icon, title
		// and text; each value is a resource id, not the text itself.
		Bundle config = new Bundle();
		config.putInt("RES_NOTIF_ICON", android.R.drawable.stat_notify_error);
		config.putInt("RES_NOTIF_TICKER_TEXT", R.string.dt);
		config.putInt("RES_NOTIF_TITLE", R.string.du);
		config.putInt("RES_NOTIF_TEXT", R.string.ds);
		config.putInt("RES_DIALOG_ICON",android.R.drawable.ic_dialog_info);
		config.putInt("RES_DIALOG_TITLE", R.string.dq);
		config.putInt("RES_DIALOG_TEXT", R.string.dp);
		return config;
	}

}
