/*
 * Turns a StatisticsEvent into one "||"-separated text record and uploads it off the calling
 * thread. send drops events with an empty opCode, then queues a task on the shared executor. The
 * task lowers its thread priority and may prefix the current time in milliseconds. It then appends
 * ten fields in a fixed order, passes the record to upload under map id 103, and logs the fields
 * when debug logging is on.
 */
package com.syvato.notification.main.statistics;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.syvato.notification.DebugConfig.Logger;
import com.jb.ga0.commerce.util.thread.CustomThreadExecutorProxy;

/**
 * 发送统计
 */
public class StatisticsSender extends StatisticsUploader {

    protected static void send(final StatisticsEvent statisticsEvent) {
        // opCode holds the builder's event name, so this check drops nameless events before any
        // thread work is queued.
        if (TextUtils.isEmpty(statisticsEvent.opCode)) {
            return;
        }
        // Read once into a final local, so the task uses the value at the time send was called,
        // even though the event field is mutable.
        final boolean withTimestamp = statisticsEvent.withTimestamp;
        CustomThreadExecutorProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                StringBuffer sb = new StringBuffer();
                if (withTimestamp) {
                    sb.append(System.currentTimeMillis());
                    sb.append("||");
                }
                int functionId = statisticsEvent.functionId;
                // The field order defines the record layout. Without a timestamp, an ad_del event
                // begins 549||<mapId>||ad_del||1||. Null fields are written as the text "null".
                sb.append(functionId)
                        .append("||")
                        .append(statisticsEvent.mapId)
                        .append("||")
                        .append(statisticsEvent.opCode)
                        .append("||")
                        .append(statisticsEvent.result)
                        .append("||")
                        .append(statisticsEvent.entry)
                        .append("||")
                        .append(statisticsEvent.tab)
                        .append("||")
                        .append(statisticsEvent.position)
                        .append("||")
                        .append(statisticsEvent.relatedObject)
                        .append("||")
                        .append(statisticsEvent.adId)
                        .append("||")
                        .append(statisticsEvent.remark);
                // The map id given to upload is the constant 103; the event's own mapId travels
                // inside the text.
                upload(statisticsEvent.context, 103, functionId, sb);
                if (Logger.isEnabled()) {
                    Log.d("NotificationStatistic", "uploadStatisticData("
                            + " /功能点ID : " + functionId
                            + "   /统计对象(mapId) : " + statisticsEvent.mapId
                            + "   /操作代码 : " + statisticsEvent.opCode
                            + "   /操作结果 : " + statisticsEvent.result
                            + "   /入口 : " + statisticsEvent.entry
                            + "   /Tab分类 : " + statisticsEvent.tab
                            + "   /位置 : " + statisticsEvent.position
                            + "   /关联对象 : " + statisticsEvent.relatedObject
                            + "   /广告ID : " + statisticsEvent.adId
                            + "   /备注 : " + statisticsEvent.remark + " )");

                }
            }
        });
    }

    /**
     * Every report uses this single function id.
     */
    public static int getFunctionId() {
        return 549;
    }
}
