package com.nordelor.coolsms.coolsmsconv;

/**
 * Columns of the conversation cursors ConversationHelper builds from ConvItem, in row order.
 */
public class ConversationColumns {

    public static final String[] COLUMNS = {
            "_id", "date", "message_count", "address", "snippet", "unread_count", "sort_order", "has_draft",
            "pinned", "state_type", "flags"
    };
}
