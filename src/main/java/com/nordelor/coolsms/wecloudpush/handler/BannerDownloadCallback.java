/*
 * Receives the result of a banner image prefetch: on success it runs the message through the whole
 * PushChain again with the application context, and on failure it only logs.
 */
package com.nordelor.coolsms.wecloudpush.handler;

import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.wecloudpush.MessageListener;
import com.nordelor.coolsms.wecloudpush.PushMessage;

class BannerDownloadCallback implements MessageListener {
	@Override
	public void onImageReady(final PushMessage messageBO) {
		PushChain.getInstance().dispatch(MmsApp.getApplication(), messageBO);
	}

	@Override
	public void onFailed() {
		Log.i("WeCloud", "DownloadBanner image download failure ");
	}
}
