/*
 * Lazily creates one background HandlerThread named "COOLSMSHandlerThread" and hands it out. It
 * starts a replacement when the current thread is no longer alive, reports interrupted, or has
 * terminated. The three thread methods are synchronized on the manager, so they share a consistent
 * view of the field, but getInstance itself is not synchronized.
 */
package com.nordelor.coolsms.util;

import android.os.HandlerThread;

public class HandlerThreadManager {
    private HandlerThreadManager(){

    }

    private static HandlerThreadManager instance;

    public static HandlerThreadManager getInstance() {
        if(instance == null) {
            instance = new HandlerThreadManager();
        }

        return instance;
    }

    private HandlerThread handlerThread;

    /**
     * Callers always get a started thread. A dead one is dropped and replaced, so a Looper taken
     * from an earlier thread may belong to a thread that has already quit.
     */
    public synchronized HandlerThread getHandlerThread() {
        if(handlerThread == null) {
            startHandlerThread();
        } else {
            boolean handlerRunning = true;
            try {
                if(!handlerThread.isAlive() || handlerThread.isInterrupted()
                        || handlerThread.getState() == Thread.State.TERMINATED) {
                    handlerRunning = false;
                }
            } catch(NoSuchFieldError e) {
                // Repeats the liveness test without Thread.getState for a runtime that raises
                // NoSuchFieldError during that check.
                if(!handlerThread.isAlive() || handlerThread.isInterrupted()) {
                    handlerRunning = false;
                }
            }

            if(!handlerRunning) {
                handlerThread = null;
                startHandlerThread();
            }
        }

        return handlerThread;
    }

    public synchronized void startHandlerThread() {
        if(handlerThread == null) {
            // The second argument is the thread priority that HandlerThread applies when its
            // thread starts running.
            handlerThread = new HandlerThread("COOLSMSHandlerThread", 10);
            handlerThread.start();
        }
    }

    /**
     * Expects a thread to have been started, because it locks on and reads the current one. After
     * the looper quits the field is cleared, so the next getHandlerThread call starts a new
     * thread.
     */
    public synchronized void quitHandlerThread() {
        synchronized (handlerThread) {
            HandlerThread handlerThreadTmp = handlerThread;
            handlerThreadTmp.getLooper().quit();
        }
        handlerThread = null;
    }

}
