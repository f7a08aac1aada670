package com.nordelor.coolsms.ui.store;

/**
 * onResult passes an intermediate value along with the result code.
 */
public interface DownloadListener {

    void onResult(int result, String middleValue);

    void onError(String error);

    void onFinish();

    void onRefresh2();
}
