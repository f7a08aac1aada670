/*
 * Runs tasks on cached thread pools keyed by priority. The pool for a priority is created the
 * first time that priority is used and then reused for it. execute is synchronized on the
 * singleton, so concurrent first calls for one priority create only one pool. Pool threads come
 * from PriorityThreadFactory, which gives them numbered names and sets their Java thread priority.
 */
package com.nordelor.coolsms.util;

import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutors {
    private static ThreadExecutors instance;
    /**
     * Maps a priority int to its ExecutorService, with a starting capacity of 2 that grows as
     * needed. Nothing in this class removes or shuts down these pools.
     */
    private SparseArray executorsByPriority = new SparseArray(2);
    public static synchronized ThreadExecutors getInstance() {
        if(null == instance) {
            instance = new ThreadExecutors();
        }
        return instance;
    }

    private ThreadExecutors() {
    }

    /**
     * priority becomes the Java thread priority of each new pool thread. A value outside
     * Thread.MIN_PRIORITY..MAX_PRIORITY makes setPriority throw IllegalArgumentException when the
     * pool creates its thread, which ends up inside executor.execute.
     */
    public synchronized void execute(final Runnable task, int priority){
        ExecutorService executor = null;
        if(null == (executor = (ExecutorService)this.executorsByPriority.get(priority))) {
            if(Loger.isD()) {
                Loger.i("ThreadExecutors", "create new ExecutorSerive, priority: " + priority);
            }

            executor = Executors.newCachedThreadPool(new ThreadExecutors.PriorityThreadFactory(priority));
            this.executorsByPriority.put(priority, executor);
        }

        executor.execute(task);
        if(Loger.isD()) {
            Loger.i("ThreadExecutors", "executeQuickTask, priority: " + priority);
        }

    }

    static class PriorityThreadFactory implements ThreadFactory {
        /**
         * Shared by every factory, so each pool gets its own number. The first pool made for
         * priority 5 names threads "ThreadExecutors-5-pool-1-thread-1", and the next pool made for
         * any priority uses pool-2.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup threadGroup;
        private final AtomicInteger threadCount = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        PriorityThreadFactory(int priority) {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, and otherwise the
            // group of the thread that created the factory, which is the thread calling execute.
            this.threadGroup = s != null?s.getThreadGroup():Thread.currentThread().getThreadGroup();
            this.namePrefix = "ThreadExecutors-" + priority + "-pool-" + poolNumber.getAndIncrement() + "-thread-";
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            String name = this.namePrefix + this.threadCount.getAndIncrement();
            if(Loger.isD()) {
                Loger.i("ThreadExecutors", "MyThreadFactory creates new thread: " + name);
            }

            // A stack size of 0 leaves the stack size to the runtime. Threads inherit daemon
            // status from their creator, so the next step forces it back to non-daemon.
            Thread t = new Thread(this.threadGroup, r, name, 0L);
            if(t.isDaemon()) {
                t.setDaemon(false);
            }

            t.setPriority(this.priority);
            return t;
        }
    }

}
