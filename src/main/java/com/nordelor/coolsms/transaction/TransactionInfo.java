/*
 * Plain mutable holder for one transaction: ids, times, uri, subject and charset, content location
 * and message box.
 */
package com.nordelor.coolsms.transaction;

import android.net.Uri;

public class TransactionInfo {
	public long id;
	public String transactionId;
	public long lastModified;
	public long dueTime;
	public Uri uri;
	public String subject;
	public int subjectCharset;
	public String contentLocation;
	public int messageBox;
	
}
