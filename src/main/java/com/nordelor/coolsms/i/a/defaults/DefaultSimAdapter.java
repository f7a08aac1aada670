/*
 * Provides a single-SIM fallback for the dual-SIM API. Sending goes straight to the platform
 * SmsManager and ignores the subscription argument. Column lookups all name sub_id except the
 * pending-SMS column, and every SIM-identification or network-feature query returns a fixed value.
 * Listener registration is accepted but does nothing, so callers never receive SIM state changes
 * from this adapter.
 */
package com.nordelor.coolsms.i.a.defaults;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.nordelor.coolsms.sim.DualSimUtil.SimStateListener;
import com.nordelor.coolsms.sim.dual.DualSimApi;

import java.util.ArrayList;

public class DefaultSimAdapter extends DualSimApi {

	@Override
	public void initialize(Context context) {
	}

	@Override
	public String getSimExtraKey() {
		return null;
	}

	@Override
	public void sendMultipartText(Context context,
			SmsManager smsManager,
			String desAddr,
			String scAddr,
			ArrayList msgs,
			ArrayList sendIntent,
			ArrayList dvrIntent,
			int subscription) {
		// The subscription id is not passed on, so the message goes out through whichever
		// SmsManager instance the caller supplied.
		smsManager.sendMultipartTextMessage(
				desAddr,
				scAddr,
				msgs,
				sendIntent,
				dvrIntent);
	}

	@Override
	public String getSubIdColumn() {
		return "sub_id";
	}

	@Override
	public String getSimIdColumn() {
		return "sub_id";
	}
	@Override
	public String getCursorSimIdColumn() {
		return "sub_id";
	}

	@Override
	public int getSim1Id() {
		return 0;
	}

	@Override
	public int getSim2Id() {
		return 1;
	}

	@Override
	public int getSimIdFromMessage(SmsMessage sms, Intent fullIntent) {
		// Every message and network here maps to 0, the same value as getSim1Id, so all traffic is
		// attributed to the first slot.
		return 0;
	}

	@Override
	public int getSimIdForNetwork(Context context, NetworkInfo networkInfo) {
		return 0;
	}

	@Override
	public String getSmsSimIdColumn() {
		return "pending_sub_id";
	}

	@Override
	public int startUsingNetworkFeature(ConnectivityManager cm,
			int networkType,
			String feature,
			int sim) {
		return 0;
	}

	@Override
	public int stopUsingNetworkFeature(ConnectivityManager cm,
			int networkType,
			String feature,
			int sim) {
		return 0;
	}

	@Override
	public boolean isSim1Active() {
		// Both slots report active whatever the hardware state.
		return true;
	}
	
	@Override
	public boolean isSim2Active() {
		return true;
	}

	@Override
	public void addCallback(SimStateListener listener) {

	}

	@Override
	public void removeCallback(SimStateListener listener) {

	}

	@Override
	public String getPhoneNumber(int simId) {
		return null;
	}

	@Override
	public String getNetworkOperator(int simId) {
		return null;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		return null;
	}
}
