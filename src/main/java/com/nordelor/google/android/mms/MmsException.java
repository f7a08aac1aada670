package com.nordelor.google.android.mms;

/**
 * Checked exception of the MMS PDU library: thrown when a PDU cannot be built, stored,
 * loaded or sent.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
