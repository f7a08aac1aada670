package com.nordelor.coolsms.log;

/**
 * Callbacks a LogWriter makes with its own name after being enabled or disabled.
 */
public interface LogStateListener {

    public void onEnabled(String logName);
    public void onDisabled(String logName);
}
