package com.nordelor.coolsms.util;

import java.util.List;

/**
 * The conversation headers the thread list built last, shared with the content search so that
 * it need not query them again.
 */
public class CachedThreads {

    private static List sThreads;

    /** The shared headers, or null when none are cached. */
    public static synchronized List getCachedThreads() {
        return sThreads;
    }

    public static synchronized void setCachedThreads(List threads) {
        sThreads = threads;
    }
}
