/*
 * Stand-in for the second statistics SDK's listener (outside code): told when a batch of
 * records has been handed on.
 */
package com.gau.statistics.sdk.listener;

public interface StatisticsListener {
    void onUploaded(int count);
}
