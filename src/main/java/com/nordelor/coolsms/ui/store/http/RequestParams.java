/*
 * Collects key/value pairs and serializes them as an application/x-www-form-urlencoded string,
 * which HttpRequester puts in the query or the POST body.
 */
package com.nordelor.coolsms.ui.store.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a store request, sent URL-encoded.
 */
public class RequestParams {

    /**
     * Pairs come out in first-insertion order; putting an existing key again replaces its value
     * without moving it.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        // A pair with a null key or value is dropped silently.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /** The parameters as "a=1&b=2", UTF-8 URL-encoded. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Form encoding turns a space into '+', so put("q", "a b") encodes as q=a+b.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        return sb.toString();
    }
}
