package com.nordelor.coolsms;

/**
 * Thrown when the app may not write the message store (it is not the default SMS app, or the
 * provider refused the write).
 */
public class CoolSmsAccessException extends RuntimeException {

    public CoolSmsAccessException() {
        super();
    }

    public CoolSmsAccessException(String message) {
        super(message);
    }

    public CoolSmsAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
