/*
 * Base for switchable logs whose on/off state is tied to a directory on external storage named
 * after getLogName. enable creates that directory, and disable closes any writer and deletes the
 * directory recursively. Because the constructor re-enables a log whose directory exists and is
 * writable, the state carries over to the next construction. Both methods set the flag and notify
 * listeners under the shared lock.
 */
package com.nordelor.coolsms.log;

import android.os.Environment;

import com.nordelor.coolsms.util.DirectoryUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LogWriter {

    private boolean enabled;


    protected Object lock = new Object();

    private List listeners = new ArrayList();

    private PrintWriter writer;

    /**
     * Calls the overridable enable during construction, before subclass fields are initialized, so
     * subclass enable code runs on a partly built object.
     */
    public LogWriter() {
        try {
            synchronized (lock) {
                File file = new File(getLogFilePath());
                if (file.isDirectory() && file.canWrite()) {
                    enable();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected String getLogFilePath() {
        return Environment.getExternalStorageDirectory() + "/GOSMS/log/" + getLogName();
    }

    public abstract String getLogName();

    public boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    public void enable() {
        synchronized (lock) {
            enabled = true;

            // The directory's existence is what the constructor checks later to restore the
            // enabled state.
            DirectoryUtil.makeDir(getLogFilePath());

            Iterator i = listeners.iterator();

            while (i.hasNext()) {
                LogStateListener l = (LogStateListener) i.next();
                l.onEnabled(this.getLogName());
            }

        }
    }

    public void disable() {
        synchronized (lock) {
            enabled = false;
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            File file = new File(getLogFilePath());
            // Once the directory is gone, the next construction leaves this log disabled.
            DirectoryUtil.deleteRecursive(file);

            Iterator i = listeners.iterator();

            while (i.hasNext()) {
                LogStateListener l = (LogStateListener) i.next();
                l.onDisabled(this.getLogName());
            }
        }
    }

}
