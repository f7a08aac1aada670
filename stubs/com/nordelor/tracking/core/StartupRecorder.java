/*
 * Stand-in for the start-up tracker (outside code: attribution, not rebuilt): counts the
 * recorded starts of this process and sends nothing.
 */
package com.nordelor.tracking.core;

public class StartupRecorder {

    private static int sRecorded;

    public static synchronized void record() {
        sRecorded++;
    }

    public static synchronized int getRecordedCount() {
        return sRecorded;
    }
}
