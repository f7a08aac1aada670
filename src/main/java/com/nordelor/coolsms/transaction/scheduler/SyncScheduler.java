package com.nordelor.coolsms.transaction.scheduler;

/**
 * Keeps the times of the last send and the last sync of the message lists.
 */
public class SyncScheduler {
    private static volatile long lastSendTime;
    private static volatile long lastSyncTime;
    private static volatile boolean syncing;

    private SyncScheduler() {
    }

    public static void setLastSendTime(long time) {
        lastSendTime = time;
    }

    public static long getLastSendTime() {
        return lastSendTime;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    /** Records a new sync start. */
    public static void triggerSync() {
        lastSyncTime = System.currentTimeMillis();
    }
}
