/*
 * Tracks retries and a growing delay for downloads; each failure adds increment times multiplier
 * to the delay and rethrows once retries pass maxRetries.
 */
package com.nordelor.coolsms.ui.store.download;

public class BackoffPolicy {
	private int delay;
	private final float backoffMultiplier;
	private final int maxRetries;
	private int retryCount;
	private int increment;

	public BackoffPolicy() {
		this(60000, 30000, 2, 1);
	}

	public BackoffPolicy(int delay, int increment, int maxRetries,
			float backoffMultiplier) {
		this.delay = delay;
		this.increment = increment;
		this.maxRetries = maxRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * With the defaults the delay goes 90000, 120000, 150000; the third failure throws, because
	 * retryCount is then 3 > 2.
	 */
	public void onFailure(ConnectionException cEx) throws ConnectionException {
		++retryCount;
		delay += (increment * backoffMultiplier);
		if (!canRetry()) {
			throw cEx;
		}
	}

	protected boolean canRetry() {
		return retryCount <= maxRetries;
	}
}
