/*
 * Base for retry schemes; stores the constructor's errorType as the starting retry index.
 */
package com.nordelor.coolsms.transaction;

public abstract class RetryScheme {
    protected int index;

    public RetryScheme(int errorType) {
        index = errorType;
    }
    
    
}
