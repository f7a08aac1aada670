/*
 * Stand-in for the commerce SDK's IDownloadListener (outside code): what a download tells.
 */
package com.evrotia.commerce.dyload.download;

public interface IDownloadListener {

    void onDownloadProgress(DownloadTask task, float progress);

    void onDownloadComplete(DownloadTask task);

    void onDownloadFail(DownloadTask task, int status, String msg);

    /** A listener that ignores everything; override what is wanted. */
    class SimpleDownloadListener implements IDownloadListener {
        @Override
        public void onDownloadProgress(DownloadTask task, float progress) {
        }

        @Override
        public void onDownloadComplete(DownloadTask task) {
        }

        @Override
        public void onDownloadFail(DownloadTask task, int status, String msg) {
        }
    }
}
