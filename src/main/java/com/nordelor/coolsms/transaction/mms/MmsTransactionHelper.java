package com.nordelor.coolsms.transaction.mms;

import com.nordelor.coolsms.transaction.TransactionService;

/**
 * Lets the compose screen stop the MMS transaction of a message that is being sent again.
 */
public class MmsTransactionHelper {
    private MmsTransactionHelper() {
    }

    public static void cancelTransaction(long msgId, int dbSrc) {
        TransactionService.cancelTransaction(msgId, dbSrc);
    }
}
