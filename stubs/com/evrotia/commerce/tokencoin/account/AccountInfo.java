/*
 * Stand-in for the coin SDK's AccountInfo (outside code: sign-in, not rebuilt): nobody is
 * signed in, so there is no account and no coins.
 */
package com.evrotia.commerce.tokencoin.account;

public class AccountInfo {
    private String mGmail;
    private String mAccountId;
    private int mIntegral;

    public String getGmail() {
        return mGmail;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public int getIntegral() {
        return mIntegral;
    }
}
