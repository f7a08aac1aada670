/*
 * Immutable holder that pairs a PDU with a retry count and a timestamp; all three are set at
 * construction and only read afterwards.
 */
package com.nordelor.google.android.mms.cache;

import com.nordelor.google.android.mms.pdu.GenericPdu;

public final class RetryState {
	private final GenericPdu pdu;
	private final int retryCount;
	private final long timestamp;

	public RetryState(GenericPdu pdu, int retryCount, long timestamp) {
		this.pdu = pdu;
		this.retryCount = retryCount;
		this.timestamp = timestamp;
	}

	public GenericPdu getPdu() {
		return pdu;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
