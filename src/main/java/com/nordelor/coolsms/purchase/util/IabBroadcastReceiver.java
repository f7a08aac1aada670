package com.nordelor.coolsms.purchase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for PURCHASES_UPDATED events.
 * Upon receiving the broadcast, call the listener's onPurchasesUpdated().
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Intent action to register this receiver for. onReceive does not check it.
     */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final Listener listener;

    /**
     * Callback interface for listening to PURCHASES_UPDATED intents.
     * Create an implementation of this interface and pass it to the
     * IabBroadcastReceiver constructor to receive callbacks.
     */
    public interface Listener {
        public void onPurchasesUpdated();
    }

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored. A null listener makes the broadcast a no-op.
        if (listener != null) listener.onPurchasesUpdated();
    }
}
