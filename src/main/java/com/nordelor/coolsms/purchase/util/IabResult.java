/*
 * Pairs a billing response code with a readable message built through IabHelper.getResponseDesc.
 */
package com.nordelor.coolsms.purchase.util;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message becomes the code's description alone; otherwise the description
        // is appended, giving "msg (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // 0 is the billing OK response
        return response == 0;
    }

    /**
     * Any code other than 0 counts as a failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
