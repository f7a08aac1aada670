/*
 * Stand-in for the commerce HTTP library's IResponse (outside code): the answer of a request.
 */
package com.gau.net.http.response;

public interface IResponse {
    /** The answer's content (the operator's result; the body text by default). */
    Object Code();
}
