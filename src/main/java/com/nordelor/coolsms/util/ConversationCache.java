package com.nordelor.coolsms.util;

import android.content.Context;

import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.data.Conversation;

/**
 * Staleness of the cached thread data of one data source (0 normal store, 1 private box): after
 * a message was written into a thread, invalidate makes the thread and the conversation list be
 * read again.
 */
public class ConversationCache {

    private static final ConversationCache[] sInstances = {
            new ConversationCache(0), new ConversationCache(1), new ConversationCache(2)
    };

    private final int dbSrc;

    private ConversationCache(int dbSrc) {
        this.dbSrc = dbSrc;
    }

    public static ConversationCache getInstance() {
        return sInstances[0];
    }

    public static ConversationCache getPrivateInstance() {
        return sInstances[1];
    }

    public static ConversationCache getInstance(int dbSrc) {
        return dbSrc >= 0 && dbSrc < sInstances.length ? sInstances[dbSrc] : sInstances[0];
    }

    /** The thread changed: its cached data and the conversation list are stale. */
    public void invalidate(Context context, long threadId) {
        Conversation.invalidate(threadId, dbSrc);
        if (dbSrc == 0) {
            ConversationHelper.getInstance().setConvsOverdue();
        }
    }

    /** Every thread of the source changed. */
    public void clear() {
        Conversation.notifyChanged(dbSrc);
        if (dbSrc == 0) {
            ConversationHelper.getInstance().setConvsOverdue();
        }
    }
}
