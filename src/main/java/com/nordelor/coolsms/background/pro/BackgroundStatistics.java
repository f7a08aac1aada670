package com.nordelor.coolsms.background.pro;

import android.content.Context;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.net.NetworkUtil;

/**
 * The periodic statistics upload of the main process.
 */
public class BackgroundStatistics {

	/**
	 * Sends what waits in StatStore and the queues over the network there is: H, G, counter (J)
	 * records and logs on Wi-Fi or mobile, events (E) on mobile only, and hands queues 4 and 5
	 * to the statistics SDK.
	 */
	public static class StatisticTask implements Runnable {
		@Override
		public void run() {
			Context ctx = MmsApp.getApplication();
			if (ctx == null || !NetworkUtil.isNetworkAvailable(ctx)) {
				return;
			}
			boolean mobile = NetworkUtil.isMobileNetwork(ctx);
			StatUploader uploader = StatUploader.getInstance();
			uploader.sendPendingRecords(mobile);
			uploader.sendHRecords(mobile);
			uploader.sendGRecords(mobile);
			uploader.sendERecords();
			uploader.uploadType4Records();
			uploader.uploadType5Records();
			uploader.sendLogs(mobile);
		}
	}
}
