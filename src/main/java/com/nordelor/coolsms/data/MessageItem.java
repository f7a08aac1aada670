/*
 * Holds one SMS or MMS row and classifies its state from type, msgType and attempts.
 */
package com.nordelor.coolsms.data;

public class MessageItem {
    public final long id;
    public final long threadId;
    public String address;
    public String type;// sms mms
    public com.nordelor.coolsms.ui.MessageItem.Status status;
    public int attempts;
    public int msgType; // message box type
    public int subId;
    public String body;
    public boolean read;
    public long date;

    public MessageItem(long id, long threadId, String address, String body, String type,
            com.nordelor.coolsms.ui.MessageItem.Status status, int attempts, int msgType, int subId,
            long date, boolean read) {
        this.id = id;
        this.threadId = threadId;
        this.address = address;
        this.body = body;
        this.type = type;
        this.status = status;
        this.attempts = attempts;
        this.msgType = msgType;
        this.subId = subId;
        this.date = date;
        this.read = read;
    }

    /**
     * An MMS with 10 or more attempts, or an SMS with msgType 5, counts as retryable.
     */
    public boolean isRetryable() {
        boolean mmsFailed = isMms() && attempts >= 10;
        boolean smsFailed = isSms() && msgType == 5;
        return mmsFailed || smsFailed;
    }

    /**
     * Only types equal to "sms" or "mms" can be pending. For an MMS, only msgType 4 qualifies.
     */
    public boolean isPending() {
        boolean mmsPending = isMms() && msgType == 4;
        boolean smsPending = isSms()
                && (msgType == 5 || msgType == 4 || msgType == 6);
        return mmsPending || smsPending;
    }

    public boolean isMms() {
        return type != null && type.equals("mms");
    }

    public boolean isSms() {
        return type != null && type.equals("sms");
    }

    /**
     * An SMS with msgType 5 is both pending and retryable, so it is not shown pending; one with
     * msgType 4 or 6 is.
     */
    public boolean isShownPending() {
        return !isRetryable() && isPending();
    }

    public boolean isSent() {
        return msgType == 2;
    }

    /** The message may be sent again (see isRetryable). */
    public boolean canResend() {
        return isRetryable();
    }

    public boolean hasId() {
        return id > 0;
    }
}
