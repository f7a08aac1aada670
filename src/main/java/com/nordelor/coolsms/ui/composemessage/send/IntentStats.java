/*
 * Reports how the compose screen was entered, under the "g003" key, from the intent's
 * bgdatapro_entrance extra. With no entrance code, only SEND and SENDTO actions are reported, as
 * entrance 0. Code 2 is reported only with a bgdatapro_info string. Any other code is reported
 * without info.
 */
package com.nordelor.coolsms.ui.composemessage.send;

import android.content.Intent;

import com.nordelor.coolsms.background.pro.StatisticsUploader;

public class IntentStats {
    public static void recordEntrance(final Intent intent) {
        // A null intent, or a missing extra with no action, reports nothing.
        if (intent != null) {
            final int entrance = intent.getIntExtra("bgdatapro_entrance", 0);
            if (entrance == 0) {
                final String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if ("android.intent.action.SEND".equals(action)
                        || "android.intent.action.SENDTO".equals(action)) {
                    StatisticsUploader.reportEntrance("g003", 0, null);
                }
            } else {
                if (entrance == 2) {
                    // Entrance 2 without an info string is dropped, not reported bare.
                    final String info = intent.getStringExtra("bgdatapro_info");
                    if (info != null) {
                        StatisticsUploader.reportEntrance("g003", entrance, info);
                    }
                } else {
                    StatisticsUploader.reportEntrance("g003", entrance, null);
                }
            }
        }
    }
}
