package com.nordelor.coolsms.ui.store;

/**
 * The store page behind a download button: it shows the download dialog when a download starts,
 * its progress in percent for an item key, the completion, and hides the dialog when a download
 * ends without completing.
 */
public interface DownloadListener {

    void onDownloadStart();

    void onDownloadProgress(int progress, String key);

    void onDownloadComplete(String key);

    void onDownloadDialogDismiss();
}
