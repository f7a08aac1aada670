/*
 * Rebroadcasts any intent it receives as BOOT_COMPLETED, addressed only to this app's package. The
 * incoming action and extras are not passed on.
 */
package com.nordelor.coolsms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordelor.coolsms.AppConstants;

public class BootCompleteReceiver extends BroadcastReceiver {

    public static String BOOT_COMPLETED = AppConstants.actionPrefix
            + ".transaction.BootCompleteReceiver.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent bootIntent = new Intent(BOOT_COMPLETED);
        bootIntent.setPackage(context.getPackageName());
        context.sendBroadcast(bootIntent);
    }
}
