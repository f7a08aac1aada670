/*
 * Holds one push message decoded from JSON, together with the raw payload text. Most accessors
 * read and write the field of the same name, but several pairs store into a differently named
 * field: title and content go to title2 and content2, type goes to title, position goes to
 * content, and icon goes to type. The three warm-type checks all test the single warmType string
 * for a digit.
 */
package com.nordelor.coolsms.wecloudpush;

import android.text.TextUtils;

import java.io.Serializable;

public class PushMessage implements Serializable {

    private long messageId;
    /**
     * Holds the value passed to setType, not the title; getType reads it back.
     */
    private String title;
    /**
     * Holds the value passed to setPosition; getContent does not read this field.
     */
    private String content;
    private String banner;
    /**
     * Holds the icon URL passed to setIcon; getType does not read this field.
     */
    private String type;
    private String actionType;
    private String actionParam;
    /**
     * Not set by parsing; the image prefetch stores the local path of the downloaded image here.
     */
    private String remark;
    /**
     * Backs getContent and setContent.
     */
    private String content2;
    private String packageList;
    /**
     * Backs getTitle and setTitle.
     */
    private String title2;
    private String vip;
    private String dType;

    private String buttonLeft;
    private String buttonRight;

    private String actionTypeRight;
    private String actionParamRight;
    /**
     * Kept as "yyyy-MM-dd HH:mm:ss" text; the display-window check treats an empty value as the
     * current time.
     */
    private String disBeginTime;
    private String disEndTime;
    private String saleEndDate;
    private String saleStartDate;
    /**
     * Comma-separated codes such as "1,2,3", read only through the isWarmType checks.
     */
    private String warmType;
    private long withdrawId;
    private String withdrawType;
    private String actionWords;

    /**
     * The exact JSON text the message was parsed from, including keys no setter reads.
     */
    private String rawJson;

    public String getDisEndTime() {
        return disEndTime;
    }

    public void setDisEndTime(String disEndTime) {
        this.disEndTime = disEndTime;
    }

    public String getDisBeginTime() {
        return disBeginTime;
    }

    public void setDisBeginTime(String disBeginTime) {
        this.disBeginTime = disBeginTime;
    }

    public void setSaleEndDate(String saleEndDate) {
        this.saleEndDate = saleEndDate;
    }

    public void setSaleStartDate(String saleStartDate) {
        this.saleStartDate = saleStartDate;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }


    public String getTitle() {
        return title2;
    }

    public void setTitle(String title) {
        this.title2 = title;
    }

    public String getContent() {
        return content2;
    }

    public void setContent(String content) {
        this.content2 = content;
    }

    /**
     * Returns the field named title, which setType fills from the "type" key, so checks such as
     * "3".equals(getType()) compare the message type.
     */
    public String getType() {
        return title;
    }

    public void setType(String type) {
        this.title = type;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
    }

    public String getPackageList() {
        return packageList;
    }

    public void setPackageList(String packageList) {
        this.packageList = packageList;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDType(String dType) {
        this.dType = dType;
    }

    public String getDType() {
        return dType;
    }

    public void setPosition(String position) {
        this.content = position;
    }

    public String getPosition() {
        return this.content;
    }

    public void setButtonRight(String buttonRight) {
        this.buttonRight = buttonRight;
    }

    public void setActionTypeRight(String actionTypeRight) {
        this.actionTypeRight = actionTypeRight;
    }

    public void setActionParamRight(String actionParamRight) {
        this.actionParamRight = actionParamRight;
    }

    public void setButtonLeft(String buttonLeft) {
        this.buttonLeft = buttonLeft;
    }

    public String getButtonRight() {
        return buttonRight;
    }

    public String getActionTypeRight() {
        return actionTypeRight;
    }

    public String getActionParamRight() {
        return actionParamRight;
    }

    public String getButtonLeft() {
        return buttonLeft;
    }

    public void setIcon(String icon) {
        this.type = icon;
    }

    public String getIcon() {
        return this.type;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setWarmType(String warmType) {
        this.warmType = warmType;
    }

    /**
     * This is a substring test, not a list lookup: "1,2,3" makes all three checks true, and "12"
     * makes both isWarmType1 and isWarmType2 true. A null or empty value gives false.
     */
    public boolean isWarmType1() {
        return !TextUtils.isEmpty(warmType) && warmType.contains("1");
    }

    public boolean isWarmType3() {
        return !TextUtils.isEmpty(warmType) && warmType.contains("3");
    }

    public boolean isWarmType2() {
        return !TextUtils.isEmpty(warmType) && warmType.contains("2");
    }

    public void setActionWords(String actionWords) {
        this.actionWords = actionWords;
    }

    public long getWithdrawId() {
        return withdrawId;
    }

    public void setWithdrawId(long withdrawId) {
        this.withdrawId = withdrawId;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }
}
