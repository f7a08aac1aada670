package com.nordelor.android.common.crash;

import android.content.Context;

import com.nordelor.coolsms.util.Loger;
import com.nordelor.report.TimeReporter;

/**
 * Reports an exception that the app caught: logs it and hands it to the crash reporter, which
 * writes a report file.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static ErrorReporter instance;

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /** Reports the exception; a silent report is only logged. */
    public void handleException(Throwable e, boolean silent, Context context) {
        Loger.e(TAG, "caught exception", e);
        if (!silent) {
            TimeReporter.getInstance().handleException(e);
        }
    }

    public static void report(Context context, Throwable e) {
        getInstance(context).handleException(e, false, context);
    }
}
