/*
 * Sends one blocking HTTP exchange through HttpURLConnection. The encoded RequestParams either go
 * into the query string for GET or are written as a fixed-length UTF-8 form body for POST. The
 * whole reply body is then read and decoded as UTF-8. Any exception is logged and becomes status
 * -1, and the connection is disconnected on every path.
 */
package com.nordelor.coolsms.ui.store.http;

import android.content.Context;
import android.util.Pair;

import com.nordelor.coolsms.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP request to the store server; call it off the main thread.
 */
public class HttpRequester {

    private static final String TAG = "HttpRequester";
    /**
     * Twenty seconds, applied both to connecting and to each read.
     */
    private static final int TIMEOUT = 20 * 1000;

    /**
     * Sends params with method "GET" (in the query) or "POST" (as a form body). With gzip the
     * reply may come compressed. Returns (HTTP status, reply text), or (-1, null) when the server
     * cannot be reached.
     */
    public static Pair<Integer, String> request(Context context, String url, String method,
            RequestParams params, boolean gzip) {
        HttpURLConnection conn = null;
        try {
            // Null params give an empty body, so a GET keeps the URL unchanged and a POST sends a
            // zero-length body.
            String body = params == null ? "" : params.encode();
            // Any method other than POST, including null, is sent as GET.
            boolean post = "POST".equalsIgnoreCase(method);
            String target = url;
            if (!post && body.length() > 0) {
                target = url + (url.indexOf('?') < 0 ? "?" : "&") + body;
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (gzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (post) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The declared length is the UTF-8 byte count of the body, which can exceed its
                // character count for non-ASCII values.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, so the server's error text still
            // comes back; a null stream gives null text with the real status.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // Decompression follows the reply's Content-Encoding header, not the gzip argument, so
            // an uncompressed reply to a gzip request is read as is.
            if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String text = null;
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                text = buffer.toString("UTF-8");
            }
            return new Pair<Integer, String>(status, text);
        } catch (Exception e) {
            Loger.w(TAG, "request " + url + " failed", e);
            return new Pair<Integer, String>(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
