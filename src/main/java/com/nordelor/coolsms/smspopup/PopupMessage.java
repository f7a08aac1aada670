package com.nordelor.coolsms.smspopup;

/**
 * Only getters; nothing here changes a message.
 */
public interface PopupMessage {
    long getId();
    String getAddress();
    long getThreadId();
    String getName();
    String getBody();
    long getTimestamp();
    int getType();
}
