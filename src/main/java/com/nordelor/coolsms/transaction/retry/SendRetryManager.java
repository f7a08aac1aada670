package com.nordelor.coolsms.transaction.retry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Retries a failed SMS through other service centers: it remembers the service centers with which
 * messages went out, per SIM, and offers them one after another for a failed message.
 */
public class SendRetryManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;

    private static final Map<Integer, LinkedHashSet<String>> SERVICE_CENTERS = new HashMap<Integer, LinkedHashSet<String>>();
    private static final Map<String, String> NUMBER_SERVICE_CENTERS = new HashMap<String, String>();
    private static RetryInfo current;
    private static int lastResult = RESULT_SUCCESS;

    private SendRetryManager() {
    }

    public static synchronized boolean isEnabled() {
        return true;
    }

    /** Whether a retry plan is running. */
    public static synchronized boolean isBusy() {
        return current != null && current.hasRetry();
    }

    /** Remembers a service center that delivered a message on the SIM. */
    public static synchronized void setServiceCenter(String serviceCenter) {
        setServiceCenter(serviceCenter, -1);
    }

    public static synchronized void setServiceCenter(String serviceCenter, int simId) {
        if (TextUtils.isEmpty(serviceCenter)) {
            return;
        }
        LinkedHashSet<String> set = SERVICE_CENTERS.get(simId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            SERVICE_CENTERS.put(simId, set);
        }
        set.add(serviceCenter);
    }

    /** Remembers the service center that delivered to a number on the SIM. */
    public static synchronized void setServiceCenter(String serviceCenter, int simId, String phoneNumber) {
        if (!TextUtils.isEmpty(serviceCenter) && phoneNumber != null) {
            NUMBER_SERVICE_CENTERS.put(simId + ":" + phoneNumber, serviceCenter);
        }
    }

    public static synchronized void setResultCode(int resultCode) {
        lastResult = resultCode;
        if (resultCode == RESULT_SUCCESS) {
            current = null;
        }
    }

    public static synchronized int getResultCode() {
        return lastResult;
    }

    /** Whether the service center is one that has delivered on the SIM. */
    public static synchronized boolean isServiceCenterValid(String serviceCenter, int simId) {
        LinkedHashSet<String> set = SERVICE_CENTERS.get(simId);
        return set != null && set.contains(serviceCenter);
    }

    /** Plans a retry of the message over every service center known for its SIM. */
    public static synchronized void startRetry(long msgId, int dbSrc, int simId) {
        List<String> centers = new ArrayList<String>();
        LinkedHashSet<String> set = SERVICE_CENTERS.get(simId);
        if (set != null) {
            centers.addAll(set);
        }
        current = new RetryInfo(msgId, dbSrc, simId, centers);
    }

    public static synchronized RetryInfo getRetryInfo(long msgId, int dbSrc, int simId) {
        return current != null && current.isFor(msgId, dbSrc, simId) ? current : null;
    }

    public static synchronized void clearRetry() {
        current = null;
    }
}
