package com.nordelor.coolsms.transaction.retry;

import java.util.ArrayList;
import java.util.List;

/**
 * The retry plan of one failed SMS: the service centers still to be tried, in order.
 */
public class RetryInfo {
    private final long msgId;
    private final int dbSrc;
    private final int simId;
    private final List<String> serviceCenters;
    private int next;

    RetryInfo(long msgId, int dbSrc, int simId, List<String> serviceCenters) {
        this.msgId = msgId;
        this.dbSrc = dbSrc;
        this.simId = simId;
        this.serviceCenters = new ArrayList<String>(serviceCenters);
    }

    boolean isFor(long msgId, int dbSrc, int simId) {
        return this.msgId == msgId && this.dbSrc == dbSrc && this.simId == simId;
    }

    public boolean hasRetry() {
        return next < serviceCenters.size();
    }

    /** The service center of the next attempt; each call moves on to the following one. */
    public String getRetryTag() {
        return hasRetry() ? serviceCenters.get(next++) : null;
    }

    public String describe() {
        return "RetryInfo msgId=" + msgId + " dbSrc=" + dbSrc + " simId=" + simId
                + " serviceCenters=" + serviceCenters + " next=" + next;
    }
}
