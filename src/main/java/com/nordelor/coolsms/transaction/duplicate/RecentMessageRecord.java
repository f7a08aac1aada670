/*
 * One entry of the duplicate window: time holds the caller's rcvTime, date its time.
 */
package com.nordelor.coolsms.transaction.duplicate;

public class RecentMessageRecord {
    String address;
    String content;
    long time;
    long date;
    int kind;
}
