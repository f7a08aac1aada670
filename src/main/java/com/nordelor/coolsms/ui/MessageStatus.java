package com.nordelor.coolsms.ui;

/**
 * Holds the delivery status shared by a message model (MessageItem.Status) and its list row
 * (MessageListItem.Status): one type under both names.
 */
public interface MessageStatus {

    enum Status {
        NONE, INFO, FAILED, PENDING, RECEIVED
    }
}
