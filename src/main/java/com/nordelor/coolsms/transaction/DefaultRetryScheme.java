/*
 * Turns the errorType passed to RetryScheme into an index clamped to a two-entry delay table.
 * Example: errorType 5 becomes index 1 and a 60000 ms delay, and -3 becomes index 0 and no delay.
 */
package com.nordelor.coolsms.transaction;

import android.content.Context;

import com.nordelor.coolsms.util.Loger;

public class DefaultRetryScheme extends RetryScheme {
    private static final int[] retryDelays = { 0, 60000 }; // retry in 1 minute

    public DefaultRetryScheme(Context context, int errorType) {
        super(errorType);

        if (index < 0) {
            index = 0;
        }

        if (index >= retryDelays.length) {
            index = retryDelays.length - 1;
        }
    }

    /**
     * Returns the table length, 2, whatever the index is.
     */
    public int getMaxRetries() {
        return retryDelays.length;
    }

    public long getNextDelay() {
    	if (Loger.isD()) Loger.v("DefaultRetryScheme", "Next int: " + retryDelays[index]);
        return retryDelays[index];
    }


}
