package com.nordelor.coolsms.report;

import com.nordelor.coolsms.background.StatsReporter;
import com.nordelor.coolsms.util.Loger;

/**
 * Records how long a sent message took to be delivered, from its stored date to the time of its
 * delivery report, in the statistics.
 */
public class DeliveryReportRecorder {

    private static final String TAG = "DeliveryReportRecorder";

    /**
     * @param dbSrc     the store of the message (0 normal, 1 private box)
     * @param type      0 for SMS, 1 for MMS
     * @param messageId the message's row id
     * @param sentDate  the date stored with the message, in ms
     * @param reportTime the time stamp of the delivery report, in ms
     */
    public static void record(int dbSrc, int type, long messageId, long sentDate, long reportTime) {
        long delay = reportTime - sentDate;
        Loger.d(TAG, "message " + messageId + " (type " + type + ", store " + dbSrc + ") delivered after "
                + delay + " ms");
        if (sentDate > 0 && delay >= 0) {
            StatsReporter.report("Delivery_report", "t:" + type + ",d:" + (delay / 1000));
        }
    }
}
