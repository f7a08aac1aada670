/*
 * Checked exception that DownloadRunner raises for a retryable connection failure.
 */
package com.nordelor.coolsms.ui.store.download;

public class ConnectionException extends Exception {
}
