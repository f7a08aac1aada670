/*
 * Sends one MMS PDU to the MMSC over HTTP and returns the whole response body. execute broadcasts
 * progress to the thread's compose screen: -1 before the request, 100 on success and -2 on an
 * IOException, which is then rethrown. request opens the connection, directly or through an HTTP
 * proxy, sets the fixed and the params-driven headers, writes the body for POST, requires status
 * 200 and reads the reply into memory. The connection is closed in every case.
 */
package com.nordelor.coolsms.transaction;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.transaction.apn.HttpParams;
import com.nordelor.coolsms.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Talks HTTP to the MMSC: POSTs a PDU or GETs one, directly or through the APN's proxy, with the
 * headers the HTTP params ask for, and returns the response body.
 */
public class PduHttpClient {
    private static final String TAG = "PduHttpClient";
    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 2;
    /**
     * Used for both the connect and the read timeout, 60 seconds each.
     */
    private static final int TIMEOUT_MS = 60 * 1000;

    private PduHttpClient() {
    }

    public static byte[] execute(Context context, long token, String url, byte[] pdu, int method,
            boolean isProxySet, String proxyHost, int proxyPort, HttpParams params) throws IOException {
        // A null URL fails before any progress broadcast is sent.
        if (url == null) {
            throw new IOException("No MMSC address");
        }
        Loger.i(TAG, (method == METHOD_POST ? "POST " : "GET ") + url + (isProxySet ? " via " + proxyHost + ":" + proxyPort : ""));
        publishProgress(context, token, -1);
        try {
            byte[] response = request(context, url, pdu, method, isProxySet, proxyHost, proxyPort, params);
            publishProgress(context, token, 100);
            return response;
        } catch (IOException e) {
            publishProgress(context, token, -2);
            // Rethrown after the -2 broadcast so the caller still sees the failure; exceptions
            // other than IOException skip that broadcast.
            throw e;
        }
    }

    /** Tells the compose screen of the thread how far the upload is; token -1 tells nobody. */
    private static void publishProgress(Context context, long token, int progress) {
        if (token == -1) {
            return;
        }
        Intent intent = new Intent(TransactionActions.PROGRESS_ACTION);
        // Limits the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("token", token);
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    private static byte[] request(Context context, String url, byte[] pdu, int method,
            boolean isProxySet, String proxyHost, int proxyPort, HttpParams params) throws IOException {
        HttpURLConnection conn;
        if (isProxySet) {
            // A port of 0 or less falls back to 80, so proxy port 0 becomes proxyHost:80.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80));
            conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            conn.setRequestProperty("Accept-Language", "en-US");
            // Headers are set before the output stream or response code opens the connection,
            // after which they can no longer be added.
            addParams(context, conn, params);
            if (method == METHOD_POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                // A null PDU is posted as an empty body with Content-Length 0.
                byte[] body = pdu == null ? new byte[0] : pdu;
                // Sends Content-Length up front and streams the body without buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            // Sends the request if not sent yet; any status other than 200, even another 2xx,
            // becomes an IOException.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + status + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until end of stream; the whole response is kept in memory.
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs on success, on HTTP errors and on exceptions alike.
            conn.disconnect();
        }
    }

    /** User agent, UA profile and the line-1 headers ("name:value|...", ##LINE1## = own number). */
    private static void addParams(Context context, HttpURLConnection conn, HttpParams params) {
        if (params == null) {
            return;
        }
        if (!TextUtils.isEmpty(params.getUserAgent())) {
            conn.setRequestProperty("User-Agent", params.getUserAgent());
        }
        if (!TextUtils.isEmpty(params.getUaProfHeader()) && !TextUtils.isEmpty(params.getUaProfUrl())) {
            conn.setRequestProperty(params.getUaProfHeader(), params.getUaProfUrl());
        }
        String line1 = params.getLine1Node();
        if (TextUtils.isEmpty(line1)) {
            return;
        }
        // Stays empty when the number is unknown or unreadable, so the placeholder is then
        // replaced by nothing.
        String number = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getLine1Number() != null) {
                number = tm.getLine1Number();
            }
        } catch (SecurityException e) {
            // no permission to read the number
        }
        String placeholder = MmsConfig.getLine1Placeholder();
        // For "X-A: placeholder|X-B:1" this sets X-A to the phone number and X-B to 1; entries
        // with no colon, or starting with one, are skipped.
        for (String header : line1.split("\\|")) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                String value = header.substring(colon + 1);
                if (placeholder != null) {
                    value = value.replace(placeholder, number);
                }
                conn.setRequestProperty(header.substring(0, colon).trim(), value.trim());
            }
        }
    }
}
