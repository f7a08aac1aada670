package com.nordelor.coolsms.ui;

/**
 * An SMS as the interception store keeps it: what restoring it into the SMS provider needs.
 * MessageItem extends it, so the items of the intercepted-message list restore directly.
 */
public class InterceptedSmsItem {
    /** Row id in the interception store. */
    public long id;
    public String address;
    public String body;
    public long date;
    /** Subscription (SIM) the message came in on, -1 when unknown. */
    public int simId = -1;
}
