package com.nordelor.coolsms.purchase.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An PurchaseException has associated with it the IabResult (an error),
 * available through {@link #getResult()}.
 */
public class PurchaseException extends Exception {
	/**
	 * Package-visible field set once by every constructor.
	 */
	IabResult result;

	public PurchaseException(IabResult r) {
		this(r, null);
	}

	public PurchaseException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * r must not be null. Its message becomes the exception message.
	 */
	public PurchaseException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public PurchaseException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() { return result; }
}
