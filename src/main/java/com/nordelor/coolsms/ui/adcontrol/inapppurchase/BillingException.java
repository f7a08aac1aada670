/*
 * Checked exception with no message, caught in SignatureVerifier's decode handling.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

public class BillingException extends Exception{

    public BillingException() {
        super();
    }

}
