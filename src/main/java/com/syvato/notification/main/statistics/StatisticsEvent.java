/*
 * Holds one analytics record as final fields, filled from a mutable builder. The builder collects
 * optional strings and reads the statistics id and timestamp flag from the SDK's product info. The
 * builder's setters do not map to the event fields of the same name: the constructor shifts them,
 * so setOpCode ends up in position and setResult in relatedObject. StatisticsSender reads these
 * fields in a fixed order to form the uploaded line.
 */
package com.syvato.notification.main.statistics;

import android.content.Context;

import com.syvato.notification.sdk.NotificationSdk;
import com.syvato.notification.config.ProductInfo2;

/**
 * 统计事件
 */
public class StatisticsEvent {

    public static class StatisticsEventBuilder {

        private final Context context;
        private final String eventName;

        /**
         * Copied into the event's result field. No setter changes it, so every event carries 1
         * there.
         */
        private int kind = 1;               //判断消息类型

        private int functionId;             //点位id
        private String mapId;
        private String opCode;
        private String entry;
        private String tab;
        private String result;
        private String relatedObject;
        private String remark;

        private boolean withTimestamp = false;

        /**
         * Keeps the application context, so a null context throws a NullPointerException here.
         * NotificationSdk.getProductInfo must also return non-null, because both the timestamp
         * flag and mapId are read from it. eventPointTag becomes the event's opCode.
         */
        public StatisticsEventBuilder(Context context, int functionId, String eventPointTag) {
            this.context = context.getApplicationContext();
            ProductInfo2 productInfo = NotificationSdk.getProductInfo();
            setWithTimestamp(productInfo);
            this.mapId = productInfo.getStatisticCid();
            this.functionId = functionId;
            this.eventName = eventPointTag;
        }

        public StatisticsEventBuilder setOpCode(String opCode) {
            this.opCode = opCode;
            return this;
        }

        public StatisticsEventBuilder setEntry(String entry) {
            this.entry = entry;
            return this;
        }

        public StatisticsEventBuilder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public StatisticsEventBuilder setResult(String result) {
            this.result = result;
            return this;
        }

        public StatisticsEventBuilder setRelatedObject(String relatedObject) {
            this.relatedObject = relatedObject;
            return this;
        }

        public StatisticsEventBuilder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * Only keyboard products get the timestamp prefix. The method is public, so a caller can
         * recompute the flag from another ProductInfo2 after construction.
         */
        public StatisticsEventBuilder setWithTimestamp(ProductInfo2 productInfo) {
            //标记是否需要添加时间戳
            withTimestamp = productInfo.isKeyboardProduct();

            return this;
        }

        public StatisticsEvent build() {
            return new StatisticsEvent(this);
        }
    }

    public final Context context;

    public final int result;                 //操作结果

    public final int functionId;             //点位id
    public final String mapId;               //统计对象
    public final String opCode;              //操作代码
    public final String entry;               //入口
    public final String tab;                 //Tab分类
    public final String position;            //位置
    public final String relatedObject;       //关联对象
    public final String adId;                //广告ID
    public final String remark;              //备注

    public boolean withTimestamp = false;

    /**
     * Fields shift by one slot: builder kind goes to result, eventName to opCode, opCode to
     * position, result to relatedObject, and relatedObject to adId. mapId, entry, tab and remark
     * keep their names. Example: builder setResult("x") shows up as the event's relatedObject "x".
     */
    public StatisticsEvent(StatisticsEventBuilder builder) {
        this.context = builder.context;
        this.result = builder.kind;
        this.opCode = builder.eventName;
        this.functionId = builder.functionId;

        this.mapId = builder.mapId;
        this.entry = builder.entry;
        this.tab = builder.tab;
        this.position = builder.opCode;
        this.relatedObject = builder.result;
        this.adId = builder.relatedObject;
        this.remark = builder.remark;
        this.withTimestamp = builder.withTimestamp;
    }


}
