package com.nordelor.coolsms;

/**
 * A checked failure of the app's own logic, such as an attachment of a type it cannot send.
 */
public class CoolSmsException extends com.nordelor.google.android.mms.MmsException {

    public CoolSmsException() {
        super();
    }

    public CoolSmsException(String message) {
        super(message);
    }

    public CoolSmsException(String message, Throwable cause) {
        super(message, cause);
    }

    public CoolSmsException(Throwable cause) {
        super(cause);
    }
}
