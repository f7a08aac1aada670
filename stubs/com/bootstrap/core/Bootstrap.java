/*
 * Stand-in for an outside start-up SDK (outside code, not served): the app only calls init once
 * its own start-up is done; the stand-in remembers that it ran.
 */
package com.bootstrap.core;

import android.app.Application;

public class Bootstrap {

    private static Application sApplication;

    public static synchronized void init(Application application) {
        sApplication = application;
    }

    public static synchronized boolean isInitialized() {
        return sApplication != null;
    }
}
