package com.nordelor.android.util.loader;

import java.util.concurrent.Future;

/**
 * A pending background load that can be cancelled; the caller marks it done when the result came.
 */
public class LoadFuture {
    private final Future<?> mFuture;
    private volatile boolean mDone;

    public LoadFuture(Future<?> future) {
        mFuture = future;
    }

    public boolean isDone() {
        return mDone || (mFuture != null && mFuture.isDone());
    }

    public void setDone(boolean done) {
        mDone = done;
    }

    public void cancel() {
        if (mFuture != null) {
            mFuture.cancel(false);
        }
    }
}
