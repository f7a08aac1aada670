package com.nordelor.coolsms.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the app's own inserts into the platform SMS store while a receive is being handled:
 * between begin() and end() SmsMmsDbManager reports each inserted row here (under lock), and
 * end() hands the rows back.
 */
public class SmsMmsReceivedMonitor {

    /** Switch for the whole monitor. */
    public static volatile boolean enabled = true;
    public static final Object lock = new Object();

    private static int sDepth;
    private static final List<Uri> sInserted = new ArrayList<Uri>();

    public static boolean isActive() {
        synchronized (lock) {
            return sDepth > 0;
        }
    }

    public static void begin() {
        synchronized (lock) {
            if (sDepth++ == 0) {
                sInserted.clear();
            }
        }
    }

    /** Ends one begin(); returns the rows inserted since the first one. */
    public static List<Uri> end() {
        synchronized (lock) {
            List<Uri> rows = new ArrayList<Uri>(sInserted);
            if (sDepth > 0 && --sDepth == 0) {
                sInserted.clear();
            }
            return rows;
        }
    }

    public static void onMessageInserted(Uri uri) {
        synchronized (lock) {
            if (uri != null) {
                sInserted.add(uri);
            }
        }
    }
}
