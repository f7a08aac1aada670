/*
 * Named thread pools kept in a static map, each a fixed pool of four threads. Tasks the pool
 * refuses land in a pending queue, and a single-thread scheduler drains that queue one task per
 * second back into the pool, so overflow is delayed rather than lost. removeTask drops a task that
 * has not yet run from both the pending queue and the pool's own queue.
 */
package com.nordelor.coolsms.bigmms.media.executor;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueueExecutor {
    /**
     * Pools by name, created lazily under the class lock in getInstance.
     */
    private static HashMap instances = null;
    private ThreadPoolExecutor executor = null;
    private ScheduledExecutorService scheduler = null;
    private Thread drainer = null;
    private Queue pendingQueue = null;
    private RejectedExecutionHandler rejectHandler = null;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * Guards the pending queue between the reject handler, removeTask and the drainer.
     */
    private Object lock = new Object();

    private TaskQueueExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, boolean isPriority) {
        pendingQueue = new ConcurrentLinkedQueue();
        drainer = new QueueDrainer();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The drainer runs once at once and then every 1000 ms on the scheduler's thread; it is
        // never started as a thread of its own.
        scheduler.scheduleAtFixedRate(drainer, 0, 1000, TimeUnit.MILLISECONDS);
        setupRejectHandler();
        BlockingQueue queue;
        if (isPriority) {
            // Here 16 is only an initial capacity; this queue grows without bound, so the pool
            // does not reject tasks for lack of room.
            queue = new PriorityBlockingQueue(16);

        } else {
            // Bounded at 16: with all 4 threads busy and 16 tasks waiting, a 21st task goes to the
            // reject handler.
            queue = new LinkedBlockingQueue(16);
        }
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, rejectHandler);
    }

    private TaskQueueExecutor() {
        // Every pool from getInstance uses these values: 4 threads, no keep-alive and a
        // non-priority queue.
        this(4, 4, 0, keepAliveUnit, false);
    }

    public static synchronized TaskQueueExecutor getInstance(String poolName) {
        TaskQueueExecutor instance = null;

        // A null or blank name yields null rather than a pool.
        if (poolName == null || "".equals(poolName.trim())) {
            return instance;
        }
        if (instances == null) {
            instances = new HashMap();
        }
        instance = (TaskQueueExecutor) instances.get(poolName);
        if (instance == null) {
            instance = new TaskQueueExecutor();
            instances.put(poolName, instance);
        }
        return instance;
    }

    // Rejected tasks are parked in the pending queue and resubmitted later by the drainer.
    private void setupRejectHandler() {
        rejectHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r,
                                          ThreadPoolExecutor executor) {
                synchronized (lock) {
                    pendingQueue.offer(r);
                }
            }
        };
    }

    public boolean hasPendingTasks() {
        return pendingQueue != null && !pendingQueue.isEmpty();
    }

    public void execute(Runnable r) {
        if (executor != null && r != null) {
            executor.execute(r);
        }
    }

    public void removeTask(Runnable r) {
        if (r != null) {
            synchronized (lock) {
                if (pendingQueue != null && pendingQueue.contains(r)) {
                    pendingQueue.remove(r);
                }
            }
            if (executor != null) {
                executor.remove(r);
            }
        }
    }

    // Resubmits one pending task per scheduled run.
    private class QueueDrainer extends Thread {
        @Override
        public void run() {
            synchronized (lock) {
                // If the pool is still full, the resubmitted task is rejected again and goes back
                // to the tail of the pending queue.
                if (hasPendingTasks()) {
                    Runnable r = (Runnable) pendingQueue.poll();
                    if (r != null) {
                        execute(r);
                    }
                }
            }
        }
    }

}
