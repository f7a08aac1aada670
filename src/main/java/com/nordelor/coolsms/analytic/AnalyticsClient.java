package com.nordelor.coolsms.analytic;

import com.nordelor.coolsms.background.pro.StatUploader;

/**
 * Client of the app's usage statistics; flush sends what is queued.
 */
public class AnalyticsClient {

    public void flush() {
        StatUploader.getInstance().uploadAll();
    }
}
