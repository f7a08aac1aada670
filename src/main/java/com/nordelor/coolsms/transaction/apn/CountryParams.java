package com.nordelor.coolsms.transaction.apn;

import java.util.List;

/**
 * The candidate MMS APNs of the current country, handed out one by one.
 */
public class CountryParams {
    private final List<ApnSetting> apns;
    private int next;

    CountryParams(List<ApnSetting> apns) {
        this.apns = apns;
    }

    /** The next untried APN, or null when all were handed out. */
    public ApnSetting nextApn() {
        return next < apns.size() ? apns.get(next++) : null;
    }
}
