/*
 * Stand-in for the commerce HTTP library's THttpRequest (outside code): one GET (protocol 0) or
 * POST (protocol 1) request with headers and a timeout. execute() runs it on the calling thread
 * through HttpURLConnection and tells the listener; an HTTP adapter runs it in the background.
 */
package com.gau.net.http.request;

import com.gau.net.http.IConnectListener;
import com.gau.net.http.response.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class THttpRequest {

    public static final int PROTOCOL_GET = 0;
    public static final int PROTOCOL_POST = 1;

    private final String mUrl;
    private final IConnectListener mListener;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private int mProtocol = PROTOCOL_GET;
    private Object mOperator;
    private int mTimeout = 15000;
    private int mPriority;
    private byte[] mPostData;

    public THttpRequest(String url, IConnectListener listener) throws URISyntaxException {
        new URI(url);
        mUrl = url;
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setProtocol(int protocol) {
        mProtocol = protocol;
    }

    /** The object that turns the answer into a result; kept for the adapter. */
    public void setOperator(Object operator) {
        mOperator = operator;
    }

    public Object getOperator() {
        return mOperator;
    }

    public void setTimeoutValue(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    public void setRequestPriority(int priority) {
        mPriority = priority;
    }

    public int getRequestPriority() {
        return mPriority;
    }

    public void setPostData(byte[] data) {
        mPostData = data;
    }

    /** Sends the request and tells the listener: onStart, then onFinish or onException. */
    public void execute() {
        if (mListener != null) {
            mListener.onStart(this);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            for (Map.Entry<String, String> h : mHeaders.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (mProtocol == PROTOCOL_POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (mPostData != null) {
                    out.write(mPostData);
                }
                out.close();
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (mListener != null) {
                    mListener.onException(this, status);
                }
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            final String body = bytes.toString("UTF-8");
            if (mListener != null) {
                mListener.onFinish(this, new IResponse() {
                    @Override
                    public Object Code() {
                        return body;
                    }
                });
            }
        } catch (IOException e) {
            if (mListener != null) {
                mListener.onException(this, -1);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
