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

    /** Data source of the message: 0 normal store, 1 private box. */
    int getBoxType();

    /** Same as getTimestamp. */
    long getTime();

    /** The sender withheld the address. */
    boolean isHidden();

    /** The message is not to be announced (the sender is blocked). */
    boolean isSilent();

    /** Intent that shows the message in the popup window. */
    android.content.Intent createIntent(boolean keyguard);
}
