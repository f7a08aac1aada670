/*
 * Forwards schedule alarm broadcasts to ScheduleService: for any of the five accepted actions it
 * retargets the same intent at the service and starts it under a wake lock through
 * beginStartingService, and it ignores every other action.
 */
package com.nordelor.coolsms.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;

        // The SMS action is matched as a prefix, so actions that extend it are accepted too; the
        // others must match in full, ignoring case.
        if (action.startsWith(ScheduleService.ACTION_SCHEDULE_SMS)
                || action.equalsIgnoreCase(ScheduleService.ACTION_SCHEDULE_BACKUP_SMS)
                || action.equalsIgnoreCase(ScheduleService.ACTION_SCHEDULE_PRIVATE_BOX)
                || action.equalsIgnoreCase(ScheduleService.ACTION_SCHEDULE)
                || action.equalsIgnoreCase(ScheduleService.ACTION_SCHEDULE_LOCALBPSMS)) {
            intent.setClass(context, ScheduleService.class);
            ScheduleService.beginStartingService(context, intent);
        }
    }

}
