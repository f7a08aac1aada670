/*
 * Stand-in for the commerce SDK's DownloadManager (outside code): makes download tasks and runs
 * them on a small thread pool.
 */
package com.evrotia.commerce.dyload.download;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static DownloadManager sInstance;
    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DownloadManager getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    public DownloadTask create(String url) {
        return new DownloadTask(this, url);
    }

    void run(Runnable r) {
        mExecutor.execute(r);
    }
}
