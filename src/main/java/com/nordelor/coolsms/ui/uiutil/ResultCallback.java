package com.nordelor.coolsms.ui.uiutil;

/**
 * Receives the result of a TaskDispatcher request: a result code (1 for success) and the data.
 */
public interface ResultCallback<T> {
    void onResult(int resultCode, T data);
}
