/*
 * Receiver that turns a raw push payload from the "msg" extra into a PushMessage and decides
 * whether to show it. Each parsed message is first recorded as a "push" event. It then goes
 * through four filters: an installed package from its list, a yearly-SVIP owner getting a VIP-only
 * message, action type "5" in China, and an SVIP offer that is not currently on sale. A filtered
 * message is recorded once as "filter". Any other message goes on to PushChain, which takes over
 * displaying it.
 */
package com.nordelor.coolsms.wecloudpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.RegionUtil;
import com.nordelor.coolsms.wecloudpush.handler.PushChain;

public class WeCloudMessageShow extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String msg = intent.getStringExtra("msg");
			if (Loger.isD()) {
				Loger.v("WeCloudMessage", "WeCloudMessageShow:onReceive-- " + msg);
			}
			// A payload that does not parse gives null, and such a message is dropped without any
			// event.
			PushMessage message = PushMessageParser.parse(msg);
			if (Loger.isD() && message != null) {
				Loger.v("WeCloudMessage", message.getMessageId() + " is received on WeCloudMessageShow");
			}
			if (message != null) {
				PushMessageParser.recordEvent(String.valueOf(message.getMessageId()), "push", "1", message.getDType(), message.getActionType());

				// Every filter runs even after one has matched, so each reason is logged in debug
				// builds, but only one "filter" event is recorded.
				boolean filtered = false;
				if (PushMessageParser.hasInstalledApp(context, message.getPackageList())) {
					filtered = true;
					if (Loger.isD()) {
						Loger.v("WeCloudMessage", message.getMessageId() + " is filtered because exists certain package");
					}
				}

				boolean isVipUser = SvipUtils.querySvip(context, "com.nordelor.sms.svip.yearly");
				boolean needVip = "1".equals(message.getVip());
				if (isVipUser && needVip) {
					filtered = true;
					if (Loger.isD()) {
						Loger.v("WeCloudMessage", message.getMessageId() + " is filtered because is vip user");
					}
				}

				// Action type "5" is filtered in China whether it is the main action or the
				// right-side one, with no check on dType.
				if (RegionUtil.isChina() && ("5".equals(message.getActionType()) || "5".equals(message.getActionTypeRight()))) {
					filtered = true;
					if (Loger.isD()) {
						Loger.v("WeCloudMessage", message.getMessageId() + " is filtered because is chinese user");
					}
				}

				if (shouldFilterVipOffer(context, message)) {
					filtered = true;
					if (Loger.isD()) {
						Loger.v("WeCloudMessage", message.getMessageId() + " is filtered because is vip is not on sale");
					}
				}

				if (filtered) {
					PushMessageParser.recordEvent(String.valueOf(message.getMessageId()), "filter", "1", message.getDType(), message.getActionType());
				} else {
					// Only an action-type "5" message with dType "1" has its action parameter
					// saved as the SVIP url, just before it is dispatched.
					if ("5".equals(message.getActionType()) && "1".equals(message.getDType())) {
						PushMessageParser.saveSvipUrl(context, message.getActionParam());
					}
					PushChain.getInstance().dispatch(context, message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Loger.isD()) {
				Loger.e("WeCloudService ", "WeCloudService sendNotification Exception : ", e);
			}
		}
	}

	private boolean shouldFilterVipOffer(Context context, PushMessage message) {
		boolean filter = false;
		// Applies to any message whose main action type is "5", or whose right-side action type is
		// "5" when dType is "2". Such a message is hidden from yearly-SVIP owners and whenever
		// ServerConfig reports no sale.
		if ("5".equals(message.getActionType()) || ("5".equals(message.getActionTypeRight()) && "2".equals(message.getDType()))) {
			boolean isVipUser = SvipUtils.querySvip(context, "com.nordelor.sms.svip.yearly");
			if (isVipUser || !ServerConfig.getInstance().isSvipOnSale()) {
				filter = true;
			}
		}
		return filter;
	}
}
