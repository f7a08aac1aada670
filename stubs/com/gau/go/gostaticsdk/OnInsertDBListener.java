/*
 * Stand-in for the statistics SDK's OnInsertDBListener (outside code): told when a record has
 * been queued.
 */
package com.gau.go.gostaticsdk;

public interface OnInsertDBListener {
    void onInsertToDBFinish();
}
