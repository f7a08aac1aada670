/*
 * Runs jobs on one static pool of two threads that every loader shares, and posts each outcome
 * back to the main looper. The set of registered callbacks decides delivery. submit registers the
 * callback, and the main-thread post delivers only if that callback is still in the set. So
 * removeCallback or clear between submission and delivery drops the result, while the job itself
 * still runs to the end.
 */
package com.nordelor.android.util.loader;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads on a background thread and hands each result to its callback on the main thread,
 * unless the callback was removed meanwhile.
 */
public abstract class BackgroundLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Guarded by its own monitor, since callers' threads and the main thread both touch it;
     * delivery leaves a callback registered until it is removed.
     */
    private final Set<PresentationParams<?>> mCallbacks = new HashSet<PresentationParams<?>>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Job<T> {
        T run() throws Exception;
    }

    public void addCallback(PresentationParams<?> callback) {
        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(PresentationParams<?> callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public void clear() {
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    protected <T> LoadFuture submit(final Job<T> job, final PresentationParams<T> callback) {
        if (callback != null) {
            addCallback(callback);
        }
        return new LoadFuture(EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Throwable error = null;
                try {
                    result = job.run();
                } catch (Throwable t) {
                    error = t;
                }
                final T r = result;
                final Throwable e = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean registered;
                        synchronized (mCallbacks) {
                            registered = callback != null && mCallbacks.contains(callback);
                        }
                        if (registered) {
                            callback.onLoaded(r, e);
                        }
                    }
                });
            }
        }));
    }
}
