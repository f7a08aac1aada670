/*
 * Stand-in for the commerce SDK's seq-101 operation statistics (outside code): builds a "||"
 * separated record (function id, sender, operation code, result, entrance, tab, position,
 * related object, remark) and hands it to the statistics SDK.
 */
package com.evrotia.commerce.statistics;

import android.content.Context;

public class BaseSeq101OperationStatistic extends AbsBaseStatistic {

    public static final int OPERATION_LOG_SEQ = 101;

    protected static void uploadOperationStatisticData(Context context, int funId, String sender,
            String optionCode, int optionResults, String entrance, String tabCategory, String position,
            String associatedObj, String remark) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(funId).append("||").append(sender).append("||").append(optionCode).append("||")
                .append(optionResults).append("||").append(entrance).append("||").append(tabCategory)
                .append("||").append(position).append("||").append(associatedObj).append("||").append(remark);
        uploadStatisticData(context, OPERATION_LOG_SEQ, funId, buffer);
    }
}
