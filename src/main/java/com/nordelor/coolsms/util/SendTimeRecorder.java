package com.nordelor.coolsms.util;

import java.util.HashMap;

/**
 * When each MMS was handed to the sending service, by message id.
 */
public class SendTimeRecorder {

    private static final HashMap<Long, Long> sTimes = new HashMap<Long, Long>();

    public static synchronized void record(long msgId, long timestamp) {
        sTimes.put(msgId, timestamp);
    }

    /** The recorded time, 0 when none. */
    public static synchronized long getSendTime(long msgId) {
        Long t = sTimes.get(msgId);
        return t == null ? 0 : t.longValue();
    }
}
