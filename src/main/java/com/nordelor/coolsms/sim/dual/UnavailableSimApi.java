/*
 * Stand-in base for the vendor dual-SIM adapters (Qualcomm, Google multi-SIM, HTC, other vendors)
 * whose vendor telephony APIs do not exist on this host. Their static probes answer false, so the
 * detector never picks them; if one is created anyway it behaves like a single-SIM phone.
 */
package com.nordelor.coolsms.sim.dual;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.nordelor.coolsms.sim.DualSimUtil;

import java.util.ArrayList;

/**
 * Answers every DualSimApi call as a single-SIM phone would: slot 0 is reported active and slot 1
 * inactive, texts go out through the given SmsManager, column and key lookups return null, and SIM
 * id lookups and network feature calls return -1. Initialization and listener registration do
 * nothing, so no state is kept between calls.
 */
public abstract class UnavailableSimApi extends DualSimApi {

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void sendMultipartText(Context context, SmsManager manager, String destinationAddress, String scAddress,
            ArrayList parts, ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
        // simId is ignored; the message goes out on whichever SIM the given SmsManager uses, with
        // the sent and delivery intent lists passed through unchanged.
        manager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }

    @Override
    public String getSimExtraKey() {
        return null;
    }

    @Override
    public int getSimIdFromMessage(SmsMessage message, Intent intent) {
        // -1 here and in getSimIdForNetwork means no SIM could be told from the input.
        return -1;
    }

    @Override
    public String getSimIdColumn() {
        return null;
    }

    @Override
    public String getSubIdColumn() {
        return null;
    }

    @Override
    public String getCursorSimIdColumn() {
        return null;
    }

    @Override
    public int getSimIdForNetwork(Context context, NetworkInfo nwInfo) {
        return -1;
    }

    @Override
    public String getSmsSimIdColumn() {
        return null;
    }

    @Override
    public int getSim1Id() {
        // Ids 0 and 1, together with isSim1Active true and isSim2Active false, make slot 0 the
        // only usable SIM.
        return 0;
    }

    @Override
    public int getSim2Id() {
        return 1;
    }

    @Override
    public int startUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId) {
        // The ConnectivityManager is never called, so no per-SIM feature is started or stopped.
        return -1;
    }

    @Override
    public int stopUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId) {
        return -1;
    }

    @Override
    public boolean isSim1Active() {
        return true;
    }

    @Override
    public boolean isSim2Active() {
        return false;
    }

    @Override
    public void addCallback(DualSimUtil.SimStateListener callback) {
    }

    @Override
    public void removeCallback(DualSimUtil.SimStateListener callback) {
    }

    @Override
    public String getNetworkOperator(int simId) {
        // Operator, operator name and phone number are null for every slot.
        return null;
    }

    @Override
    public String getNetworkOperatorName(int simslot) {
        return null;
    }

    @Override
    public String getPhoneNumber(int simslot) {
        return null;
    }
}
