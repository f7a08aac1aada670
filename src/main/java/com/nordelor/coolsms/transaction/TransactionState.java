/*
 * Holds a transaction's status code and URI behind synchronized accessors. Only code in the same
 * package can change them, and setState rejects any value outside 0 to 2 with
 * IllegalArgumentException.
 */
package com.nordelor.coolsms.transaction;

import android.net.Uri;

/**
 * TransactionState contains all the temporary state of a transaction.
 */
public class TransactionState {
    private int state;
    private Uri uri;

    public TransactionState() {
        this.state = 0;
        this.uri = null;
    }

    public synchronized int getState() {
        return this.state;
    }

    synchronized void setState(int state) {
        if (state < 0 || state > 2) {
            throw new IllegalArgumentException("Bad state: " + state);
        }
        this.state = state;
    }

    public synchronized Uri getUri() {
        return this.uri;
    }

    synchronized void setUri(Uri uri) {
        this.uri = uri;
    }
}
