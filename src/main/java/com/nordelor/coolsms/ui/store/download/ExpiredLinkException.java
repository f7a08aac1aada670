package com.nordelor.coolsms.ui.store.download;

/**
 * Checked exception DownloadRunner throws when a response marks the link as expired.
 */
public class ExpiredLinkException extends Exception {
}
