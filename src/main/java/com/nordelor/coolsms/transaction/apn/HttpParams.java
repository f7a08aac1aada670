/*
 * Plain holder of the four MMS HTTP settings, filled through setters and compared field by field,
 * so that separately built instances can be checked for sameness.
 */
package com.nordelor.coolsms.transaction.apn;

import android.text.TextUtils;

/**
 * The HTTP headers an MMSC expects: user agent, UA profile header and URL, and the line-1 headers
 * ("name:value|name:value", value may hold the ##LINE1## placeholder for the phone number).
 */
public class HttpParams {
    private String userAgent;
    private String uaProfHeader;
    private String uaProfUrl;
    private String line1Node;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUaProfHeader() {
        return uaProfHeader;
    }

    public void setUaProfHeader(String uaProfHeader) {
        this.uaProfHeader = uaProfHeader;
    }

    public String getUaProfUrl() {
        return uaProfUrl;
    }

    public void setUaProfUrl(String uaProfUrl) {
        this.uaProfUrl = uaProfUrl;
    }

    public String getLine1Node() {
        return line1Node;
    }

    public void setLine1Node(String line1Node) {
        this.line1Node = line1Node;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HttpParams)) {
            return false;
        }
        HttpParams other = (HttpParams) o;
        // TextUtils.equals treats two nulls as equal, so fields left unset on both sides still
        // match.
        return TextUtils.equals(userAgent, other.userAgent) && TextUtils.equals(uaProfHeader, other.uaProfHeader)
                && TextUtils.equals(uaProfUrl, other.uaProfUrl) && TextUtils.equals(line1Node, other.line1Node);
    }

    @Override
    public int hashCode() {
        // Only the user agent feeds the hash. Equal objects always share a user agent, so this
        // stays consistent with equals, and a null user agent hashes to 0.
        return userAgent == null ? 0 : userAgent.hashCode();
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "ua:" + userAgent + ",uaProfHeader:" + uaProfHeader + ",uaProfUrl:" + uaProfUrl + ",line1:" + line1Node;
    }
}
