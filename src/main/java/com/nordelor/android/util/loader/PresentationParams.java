package com.nordelor.android.util.loader;

/**
 * Callback of a background load: receives the result, or the exception that ended the load.
 */
public interface PresentationParams<T> {
    void onLoaded(T result, Throwable exception);
}
