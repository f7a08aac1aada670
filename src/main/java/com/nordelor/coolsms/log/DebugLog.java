/*
 * Switches Loger debug output together with this log's state, running the LogWriter behaviour
 * first and then Loger.startDebug or Loger.stopDebug.
 */
package com.nordelor.coolsms.log;

import com.nordelor.coolsms.util.Loger;

public class DebugLog extends LogWriter {

    @Override
    public String getLogName() {
        return "Loger";
    }

    private boolean enabled = false;
    
    public DebugLog() {
        super();
    }

    @Override
    public void enable() {
        super.enable();
        enabled = true;
        Loger.startDebug();
    }

    @Override
    public void disable() {
        super.disable();
        enabled = false;
        Loger.stopDebug();
    }
}
