package com.nordelor.coolsms.util;

import java.util.HashMap;

/**
 * First send time of each MMS that is being retried, by message id.
 */
public class PendingTracker {

    private static final HashMap<Long, Long> sSentTimes = new HashMap<Long, Long>();

    /** Remembers when the message was first sent; a later retry keeps the first time. */
    public static synchronized void track(long msgId, long sentTime) {
        if (!sSentTimes.containsKey(msgId)) {
            sSentTimes.put(msgId, sentTime);
        }
    }

    /** First send time of the message, 0 when it is not tracked. */
    public static synchronized long getSentTime(long msgId) {
        Long t = sSentTimes.get(msgId);
        return t == null ? 0 : t.longValue();
    }

    public static synchronized void clear(long msgId) {
        sSentTimes.remove(msgId);
    }
}
