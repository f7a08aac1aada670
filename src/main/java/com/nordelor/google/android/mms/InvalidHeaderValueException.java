package com.nordelor.google.android.mms;

/**
 * Thrown when a PDU header is set to a value that its field does not allow.
 */
public class InvalidHeaderValueException extends MmsException {
    private static final long serialVersionUID = 1L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
