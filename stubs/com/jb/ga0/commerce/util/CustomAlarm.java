/*
 * Stand-in for the commerce SDK's CustomAlarm (outside code): a named group of repeating or
 * one-shot alarms, each with an int id, run on the main looper while the process lives.
 */
package com.jb.ga0.commerce.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public class CustomAlarm {

    public interface OnAlarmListener {
        void onAlarm(int alarmId);
    }

    private final String mName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> mTasks = new SparseArray<Runnable>();

    public CustomAlarm(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Fires listener.onAlarm(id) after triggerDelay ms, then every interval ms (interval <= 0:
     * once). A new alarm with the same id replaces the old one.
     */
    public synchronized void alarmRepeat(final int id, long triggerDelay, final long interval,
            boolean wakeUp, final OnAlarmListener listener) {
        cancelAarm(id);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (CustomAlarm.this) {
                    if (mTasks.get(id) != this) {
                        return;
                    }
                    if (interval > 0) {
                        mHandler.postDelayed(this, interval);
                    } else {
                        mTasks.remove(id);
                    }
                }
                if (listener != null) {
                    listener.onAlarm(id);
                }
            }
        };
        mTasks.put(id, task);
        mHandler.postDelayed(task, Math.max(0L, triggerDelay));
    }

    public synchronized void alarmOnce(int id, long triggerDelay, boolean wakeUp, OnAlarmListener listener) {
        alarmRepeat(id, triggerDelay, 0L, wakeUp, listener);
    }

    /** Cancels the alarm with this id (the SDK's spelling). */
    public synchronized void cancelAarm(int id) {
        Runnable old = mTasks.get(id);
        if (old != null) {
            mHandler.removeCallbacks(old);
            mTasks.remove(id);
        }
    }

    /** Cancels every alarm of this group. */
    public synchronized void clear() {
        for (int i = 0; i < mTasks.size(); i++) {
            mHandler.removeCallbacks(mTasks.valueAt(i));
        }
        mTasks.clear();
    }
}
