/*
 * Provides one process-wide ThreadPoolExecutor for fire-and-forget tasks such as the ad rebuilds
 * in BuyChannelUtil. The pool and its queue are static and created when the class loads, and they
 * are never shut down.
 */
package com.nordelor.coolsms.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHelper {
    private static int corePoolSize = 5;
    private static int maximumPoolSize = 10;
    private static int keepAliveSeconds = 30;

    private static BlockingQueue workQueue = new ArrayBlockingQueue(10);
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread newThread = new Thread(r,
                    "myThreadPool thread:" + threadNumber.getAndIncrement());
            return newThread;
        }
    };
    /**
     * Trace of a burst of tasks that never finish. Tasks 1-5 start the 5 core threads, tasks 6-15
     * fill the queue of 10, and tasks 16-20 start extra threads up to 10. Task 21 runs on the
     * calling thread under CallerRunsPolicy, so execute can block the caller. Extra threads exit
     * after being idle for 30 seconds.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue,
            threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
    public static void execute(final Runnable task) {
        executor.execute(task);
    }

}
