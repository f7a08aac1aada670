package com.nordelor.google.android.mms.cache;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of loaded PDUs by message URI, one per data source (0 normal store, 1 private box, 2 game).
 */
public class PduLoaderHolder extends ObjectCache {
    private static final Map<Integer, PduLoaderHolder> INSTANCES = new HashMap<Integer, PduLoaderHolder>();

    private PduLoaderHolder() {
    }

    public static PduLoaderHolder getInstance(int dbSrc) {
        synchronized (INSTANCES) {
            PduLoaderHolder holder = INSTANCES.get(dbSrc);
            if (holder == null) {
                holder = new PduLoaderHolder();
                INSTANCES.put(dbSrc, holder);
            }
            return holder;
        }
    }

    /** Same as {@link #getInstance(int)}. */
    public static PduLoaderHolder getLoader(int dbSrc) {
        return getInstance(dbSrc);
    }

    /** Drops the cached PDU of a message. */
    public synchronized Object purge(Uri uri) {
        return uri == null ? null : remove(uri);
    }

    @Override
    public synchronized boolean put(Object key, Object value) {
        return super.put(key, value);
    }

    @Override
    public synchronized Object get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
