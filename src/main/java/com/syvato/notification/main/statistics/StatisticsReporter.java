/*
 * Provides one static method per analytics event. Each builds a StatisticsEvent with the function
 * id from getFunctionId and the event name as its opCode, then hands it to send. Most methods fill
 * tab with getCdays() and result with the buy channel from the SDK's product info; after the
 * constructor's shift, the buy channel lands in the event's relatedObject. Calls return at once,
 * because the upload runs on a background thread inside send.
 */
package com.syvato.notification.main.statistics;

import android.content.Context;

import com.syvato.notification.sdk.NotificationSdk;
import com.syvato.notification.config.ProductInfo2;

/**
 * 统计点上报代码
 */
public class StatisticsReporter extends StatisticsSender {

    /**
     * 数据请求
     * @param context
     */
    public static void reportRequestData(Context context) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // The event name string becomes the record's opCode, so it must be non-empty or send drops
        // the event.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "requst_data")
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .build();
        send(event);
    }

    /**
     * 获取到数据
     * @param context
     */
    public static void reportNotiData(Context context, int noUpgradeTimes) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // noUpgradeTimes travels as entry text, for example 3 becomes "3".
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "noti_data")
                .setEntry(noUpgradeTimes + "")
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .build();
        send(event);
    }

    /**
     * 没有数据
     * @param context
     */
    public static void reportNotiNoData(Context context) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,getFunctionId(),
                "noti_no_data")
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .build();
        send(event);
    }

    /**
     * 数据获取失败
     * @param exceptionCode
     */
    public static void reportNotiDataFail(Context context, int exceptionCode) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // The exception code is turned into text and stored in remark.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context, getFunctionId(),
                "noti_data_fail")
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .setRemark(exceptionCode + "")
                .build();
        send(event);
    }

    /**
     * 标记广告加载失败
     * @param opCode
     * @param entry
     * @param tab
     * @param adType
     * @param adId
     * @param packageName
     */
    public static void reportAdLoadFail(Context context, String opCode, String entry,
                                        int tab, int adType, String adId, String packageName) {
        // Tab comes from the caller instead of product info, and entry + "" turns a null entry
        // into the text "null". opCode lands in position, adType in relatedObject, adId in the
        // event's adId slot through setRelatedObject, and packageName in remark.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(), "ad_load_fail")
                .setOpCode(opCode)
                .setEntry(entry + "")
                .setTab(tab + "")
                .setResult(adType + "")
                .setRelatedObject(adId)
                .setRemark(packageName)
                .build();
        send(event);
    }

    /**
     * 标记广告请求次数
     * @param context
     * @param adType
     */
    public static void reportAdRequest(Context context, String adType) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // adType is passed as entry unchanged, so a null stays null and prints as "null" in the
        // uploaded line.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "ad_request")
                .setEntry(adType)
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .build();
        send(event);
    }

    /**
     * 标记广告请求失败
     * @param context
     * @param adType
     * @param exceptionCode
     */
    public static void reportAdRequestFail(Context context, String adType, int exceptionCode) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "ad_request_fail")
                .setEntry(adType)
                .setTab(productInfo.getCdays() + "")
                .setResult(productInfo.getBuyChannel())
                .setRemark(exceptionCode + "")
                .build();
        send(event);
    }

    /**
     * 广告曝光
     * @param opCode
     * @param entry
     * @param adType
     */
    public static void reportAdF000(Context context,
                                       String opCode, String entry, int adType) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // result carries getResultCode(adType), stored in relatedObject. adType 1 gives "511", 2
        // gives "888", and anything else an empty string.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(), "ad_f000")
                .setOpCode(opCode)
                .setEntry(entry + "")
                .setTab(productInfo.getCdays() + "")
                .setResult(getResultCode(adType))
                .build();
        send(event);
    }

    /**
     * 广告点击
     * @param opCode
     * @param entry
     * @param tab
     * @param adType
     */
    public static void reportAdA000(Context context,
                                    String opCode, String entry, int tab, int adType) {
        // Same as reportAdF000, except that tab is the caller's value rather than getCdays().
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(), "ad_a000")
                .setOpCode(opCode)
                .setEntry(entry + "")
                .setTab(tab + "")
                .setResult(getResultCode(adType))
                .build();
        send(event);
    }

    /**
     * 广告删除
     * @param context
     * @param adType
     */
    public static void reportAdDelete(Context context, String adType) {
        ProductInfo2 productInfo = NotificationSdk.getProductInfo();
        // No buy channel is set here, so the event's relatedObject stays null.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "ad_del")
                .setEntry(adType + "")
                .setTab(productInfo.getCdays() + "")
                .build();
        send(event);
    }

    /**
     * 捕获异常
     * @param context
     * @param isLollipop
     * @param exceptionMessage
     * @param screenInfo
     */
    public static void reportCatchException(Context context, String isLollipop
            , String exceptionMessage, String screenInfo) {
        // Skips product info entirely. The Lollipop flag goes to tab, the message to relatedObject
        // through setResult, and the screen info to remark.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(),
                "catch_exception")
                .setTab(isLollipop)
                .setResult(exceptionMessage)
                .setRemark(screenInfo)
                .build();
        send(event);

    }

    /**
     * 1："511"，2："888"，其他为空
     * @param adType
     * @return
     */
    public static void report(Context context, String eventName, String result, String remark) {
        // Generic event. eventName becomes opCode, so a null or empty name makes send drop the
        // event; result lands in relatedObject and remark stays remark.
        StatisticsEvent event = new StatisticsEvent.StatisticsEventBuilder(context,
                getFunctionId(), eventName)
                .setResult(result)
                .setRemark(remark)
                .build();
        send(event);
    }

    /**
     * Used by the ad exposure and click reports. The empty default keeps the result slot non-null
     * for other ad types.
     */
    private static String getResultCode(int adType) {
        String resultCode = "";
        switch (adType) {
            case 1:
                resultCode = "511";
                break;
            case 2:
                resultCode = "888";
                break;
        }
        return resultCode;
    }


}
