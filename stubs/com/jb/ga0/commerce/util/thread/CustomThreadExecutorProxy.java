/*
 * Stand-in for the commerce SDK's CustomThreadExecutorProxy (outside code): a shared background
 * thread pool.
 */
package com.jb.ga0.commerce.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomThreadExecutorProxy {

    private static CustomThreadExecutorProxy sInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized CustomThreadExecutorProxy getInstance() {
        if (sInstance == null) {
            sInstance = new CustomThreadExecutorProxy();
        }
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
