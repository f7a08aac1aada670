package com.nordelor.coolsms.transaction;

import com.nordelor.coolsms.AppConstants;

/**
 * Broadcast actions of the MMS transactions.
 */
public class TransactionActions {
    /**
     * Progress of an MMS upload: extra "token" (thread id of the message) and "progress"
     * (-1 started, 0..100 percent, 100 done, -2 failed).
     */
    public static final String PROGRESS_ACTION = AppConstants.actionPrefix + ".transaction.PROGRESS_STATUS";

    private TransactionActions() {
    }
}
