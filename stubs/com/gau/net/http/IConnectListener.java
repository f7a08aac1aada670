/*
 * Stand-in for the commerce HTTP library's IConnectListener (outside code): told when a request
 * starts, finishes or fails.
 */
package com.gau.net.http;

import com.gau.net.http.request.THttpRequest;
import com.gau.net.http.response.IResponse;

public interface IConnectListener {
    void onStart(THttpRequest request);

    void onFinish(THttpRequest request, IResponse response);

    /** reason: the HTTP status, or -1 when no answer came. */
    void onException(THttpRequest request, int reason);
}
