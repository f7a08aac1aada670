package com.nordelor.coolsms.background;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.settings.AppConfig;

import java.util.Locale;

/**
 * Diagnostic reports (dual-SIM adapters and the like): a tag and a detail text, queued as a
 * tagged statistics event, plus the text helpers the reports are built from.
 */
public class StatsReporter {

	public static void report(String tag, String detail) {
		StatisticsUploader.logEventWithTag(tag, detail);
	}

	public static void reportEvent(String tag, String detail) {
		report(tag, detail);
	}

	/** "sdk:..,brand:..,device:..,display:.." */
	public static String getDeviceInfo() {
		return "sdk:" + Build.VERSION.SDK_INT + ",brand:" + Build.BRAND + ",device:" + Build.DEVICE
				+ ",display:" + Build.DISPLAY;
	}

	/** The device facts and the locale. */
	public static String getEnvInfo() {
		return getDeviceInfo() + ",locale:" + Locale.getDefault() + ",";
	}

	/** "sim:<state>,op:<operator>,country:<iso>" of the default SIM. */
	public static String getSimInfo() {
		Context ctx = MmsApp.getApplication();
		if (ctx == null) {
			return "sim:unknown";
		}
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			return "sim:" + tm.getSimState() + ",op:" + tm.getSimOperator() + ",country:" + tm.getSimCountryIso();
		} catch (RuntimeException e) {
			return "sim:unknown";
		}
	}

	public static String getCommonParams() {
		return getDeviceInfo() + "," + getSimInfo() + ",";
	}

	/** The common parameters and the app's version. */
	public static String getReportInfo() {
		return getCommonParams() + "version:" + AppConfig.getAppVersionName() + ",";
	}
}
