/*
 * A mutable holder of an MMSC address, proxy and port, all kept as strings that may be null.
 */
package com.nordelor.coolsms.transaction.apn;

import android.text.TextUtils;

/**
 * An MMS access point: the MMSC address, and the proxy and port to reach it through.
 */
public class ApnSetting {
    private String mmsc;
    private String proxy;
    private String port;

    public ApnSetting() {
    }

    public ApnSetting(String mmsc, String proxy, String port) {
        this.mmsc = mmsc;
        this.proxy = proxy;
        this.port = port;
    }

    public String getMmsc() {
        return mmsc;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApnSetting)) {
            return false;
        }
        ApnSetting other = (ApnSetting) o;
        // TextUtils.equals treats two nulls as equal, while null and an empty string differ.
        return TextUtils.equals(mmsc, other.mmsc) && TextUtils.equals(proxy, other.proxy)
                && TextUtils.equals(port, other.port);
    }

    @Override
    public int hashCode() {
        // Port is left out of the hash; equal settings still get the same hash because equality
        // needs the same mmsc and proxy. For example, an mmsc hashing to h with a null proxy gives
        // h*31.
        return (mmsc == null ? 0 : mmsc.hashCode()) * 31 + (proxy == null ? 0 : proxy.hashCode());
    }

    @Override
    public String toString() {
        return "mmsc:" + mmsc + ",proxy:" + proxy + ",port:" + port;
    }
}
