/*
 * Client service that gets callbacks from the WeCloud push library. Only the message callback does
 * any work: it hands a non-empty payload string to WeCloudMessageShow as a broadcast. The other
 * overridden callbacks are left empty.
 */
package com.nordelor.coolsms.wecloudpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nordelor.coolsms.util.Loger;

import io.wecloud.message.ClientService;

public class WeCloudService extends ClientService {
	@Override
	protected void V() {

	}

	@Override
	protected void Code(io.wecloud.message.d.b_2 errorCode) {

	}

	@Override
	protected void Code() {

	}

	/**
	 * Receives the raw message string, logs it in debug builds, and forwards it to showMessage.
	 */
	@Override
	protected void Code(Context context, String message) {
		if (Loger.isD()) {
			Loger.i("WeCloudService", "onMessage : " + message);
		}
		showMessage(context, message);
	}

	@Override
	protected void Code(Context context, long timestamp, String appKey, String pushId, String taskId, int resultCode, String errorDescription, int statucCode) {
		
	}

	@Override
	protected void Code(Context context, int status) {

	}

	private void showMessage(Context context, String message) {
		try {
			// Null or empty payloads are dropped here, so WeCloudMessageShow never receives them
			// from this path.
			if (!TextUtils.isEmpty(message)) {

				if (Loger.isD()) {
					Loger.v("WeCloudMessage", " WeCloudService going to sendNotification...");
				}

				Intent intent = new Intent(context, WeCloudMessageShow.class);
				intent.putExtra("msg", message);
				// The explicit component Intent delivers only to WeCloudMessageShow. The null
				// permission puts no permission requirement on the receiver.
				context.sendOrderedBroadcast(intent, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Loger.isD()) {
				Loger.e("WeCloudService ", "WeCloudService sendNotification Exception : ", e);
			}
		}
	}
}
