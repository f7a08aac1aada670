/*
 * Stand-in for the commerce SDK's AdSdkThreadExecutorProxy (outside code): runs work on the
 * main thread or a background pool.
 */
package com.evrotia.commerce.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdSdkThreadExecutorProxy {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    public static void execute(Runnable r) {
        POOL.execute(r);
    }
}
