package com.nordelor.coolsms.util;

import java.util.HashSet;

/**
 * The SMS being sent right now, by row id and data source, so that the queue is not sent twice
 * while a send is under way.
 */
public class PendingMessageTracker {

    private static final PendingMessageTracker sInstance = new PendingMessageTracker();

    private final HashSet<String> pending = new HashSet<String>();

    public static PendingMessageTracker getInstance() {
        return sInstance;
    }

    private static String key(long id, int dbSrc) {
        return dbSrc + ":" + id;
    }

    public synchronized void markPending(long id, int dbSrc) {
        pending.add(key(id, dbSrc));
    }

    public synchronized boolean isPending(long id, int dbSrc) {
        return pending.contains(key(id, dbSrc));
    }

    public synchronized void clearPending() {
        pending.clear();
    }
}
