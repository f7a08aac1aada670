/*
 * Stand-in for the operator's MMSC, the multimedia message server that TransactionService talks
 * to over HTTP (through PduHttpClient) at the MMSC address of the APN. It runs on 127.0.0.1 and
 * really stores what is sent: an m-send-req is kept and answered with an m-send-conf; each
 * recipient gets an m-notification-ind (takeNotifications(), to be delivered as a WAP push);
 * a GET of the content location returns the stored message as an m-retrieve-conf; m-notifyresp-ind,
 * m-acknowledge-ind and m-read-rec-ind are recorded. Point the app at it with the preferences
 * pref_key_used_mms_apn_setting = true and pref_key_mmsc_mms_apn_setting = getUrl().
 */
package com.nordelor.coolsms.transaction.stub;

import android.content.Context;

import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.PduComposer;
import com.nordelor.google.android.mms.pdu.PduHeaders;
import com.nordelor.google.android.mms.pdu.PduParser;
import com.nordelor.google.android.mms.pdu.SendReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MmscStub {
    private static final String PATH = "/mms";
    private static final String RETRIEVE_PATH = "/mms/retrieve/";
    /**
     * Stored messages stay retrievable until stop, whatever this advertised expiry; the MMS spec
     * lets an MMSC discard a message once its expiry has passed.
     */
    private static final long EXPIRY_SECONDS = 7 * 24 * 3600;

    private final Context context;
    private final HttpServer server;
    private final Map<String, byte[]> retrievable = new HashMap<String, byte[]>();
    private final List<byte[]> notifications = new ArrayList<byte[]>();
    private final List<GenericPdu> received = new ArrayList<GenericPdu>();
    private String senderAddress = "+15550100";
    private int counter;

    private MmscStub(Context context) throws IOException {
        this.context = context;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        handlePost(exchange);
                    } else if ("GET".equals(exchange.getRequestMethod())) {
                        handleGet(exchange);
                    } else {
                        reply(exchange, 405, null);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MmscStub");
                t.setDaemon(true);
                return t;
            }
        }));
    }

    /** Starts a server on a free port of 127.0.0.1; the context is used to encode PDUs. */
    public static MmscStub start(Context context) throws IOException {
        MmscStub stub = new MmscStub(context);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The MMSC address to put into the APN settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The address the phone's own messages come from (the MMSC knows it from the network). */
    public synchronized void setSenderAddress(String address) {
        senderAddress = address;
    }

    /** The m-notification-ind PDUs produced since the last call, for delivery as WAP pushes. */
    public synchronized List<byte[]> takeNotifications() {
        List<byte[]> result = new ArrayList<byte[]>(notifications);
        notifications.clear();
        return result;
    }

    /** Every PDU the phone sent, in order. */
    public synchronized List<GenericPdu> getReceived() {
        return new ArrayList<GenericPdu>(received);
    }

    /** Stores a message from someone else for the phone and returns its m-notification-ind. */
    public synchronized byte[] deposit(SendReq message, String from) {
        String id = store(message, from);
        return notificationInd(id, from, message);
    }

    private String store(SendReq req, String from) {
        String id = "M" + (++counter);
        req.setFrom(new EncodedStringValue(from));
        if (req.getDate() <= 0) {
            req.setDate(System.currentTimeMillis() / 1000L);
        }
        byte[] data = new PduComposer(context, req).make();
        if (data != null && data.length > 1) {
            // An m-retrieve-conf carries the same headers and body, its own type and the message's id.
            ByteArrayOutputStream conf = new ByteArrayOutputStream();
            conf.write(PduHeaders.MESSAGE_TYPE);
            conf.write(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
            conf.write(PduHeaders.MESSAGE_ID);
            text(conf, id.getBytes());
            conf.write(data, 2, data.length - 2);
            retrievable.put(id, conf.toByteArray());
        }
        return id;
    }

    private synchronized void handlePost(HttpExchange exchange) throws IOException {
        GenericPdu pdu = new PduParser(readAll(exchange.getRequestBody())).parse();
        if (pdu == null) {
            reply(exchange, 400, null);
            return;
        }
        received.add(pdu);
        // No m-delivery-ind is ever produced, even when the m-send-req asks for a delivery report;
        // under the MMS encapsulation spec an MMSC reports delivery to the sender in an
        // m-delivery-ind.
        if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            SendReq req = (SendReq) pdu;
            byte[] transactionId = req.getTransactionId();
            String id = store(req, senderAddress);
            EncodedStringValue[] to = req.getTo();
            if (to != null) {
                for (int i = 0; i < to.length; i++) {
                    notifications.add(notificationInd(id, senderAddress, req));
                }
            }
            // Every parsed m-send-req is answered with Response-Status OK; under the spec an MMSC
            // may also answer with error statuses, for example for a message it rejects.
            reply(exchange, 200, sendConf(transactionId, id));
        } else {
            reply(exchange, 200, new byte[0]);
        }
    }

    private synchronized void handleGet(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] data = path.startsWith(RETRIEVE_PATH) ? retrievable.get(path.substring(RETRIEVE_PATH.length())) : null;
        if (data == null) {
            reply(exchange, 404, null);
        } else {
            reply(exchange, 200, data);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- WAP-209 encoding of the two PDUs only an MMSC sends ----

    private byte[] sendConf(byte[] transactionId, String messageId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(PduHeaders.MESSAGE_TYPE_SEND_CONF);
        if (transactionId != null) {
            out.write(PduHeaders.TRANSACTION_ID);
            text(out, transactionId);
        }
        out.write(PduHeaders.MMS_VERSION);
        out.write(0x80 | PduHeaders.CURRENT_MMS_VERSION);
        out.write(PduHeaders.RESPONSE_STATUS);
        out.write(PduHeaders.RESPONSE_STATUS_OK);
        out.write(PduHeaders.MESSAGE_ID);
        text(out, messageId.getBytes());
        return out.toByteArray();
    }

    private byte[] notificationInd(String id, String from, SendReq message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        out.write(PduHeaders.TRANSACTION_ID);
        text(out, ("N" + id).getBytes());
        out.write(PduHeaders.MMS_VERSION);
        out.write(0x80 | PduHeaders.CURRENT_MMS_VERSION);
        out.write(PduHeaders.FROM);
        byte[] address = (from + "/TYPE=PLMN").getBytes();
        valueLength(out, address.length + 2);
        out.write(0x80); // address-present-token
        text(out, address);
        if (message.getSubject() != null) {
            out.write(PduHeaders.SUBJECT);
            text(out, message.getSubject().getTextString());
        }
        out.write(PduHeaders.MESSAGE_CLASS);
        out.write(0x80); // personal
        byte[] stored = retrievable.get(id);
        out.write(PduHeaders.MESSAGE_SIZE);
        longInteger(out, stored == null ? 0 : stored.length);
        out.write(PduHeaders.EXPIRY);
        ByteArrayOutputStream expiry = new ByteArrayOutputStream();
        expiry.write(0x81); // relative-token
        longInteger(expiry, EXPIRY_SECONDS);
        valueLength(out, expiry.size());
        out.write(expiry.toByteArray(), 0, expiry.size());
        out.write(PduHeaders.CONTENT_LOCATION);
        text(out, (getUrl().replace(PATH, "") + RETRIEVE_PATH + id).getBytes());
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, long value) {
        int count = 1;
        while ((value >> (7 * count)) != 0 && count < 5) {
            count++;
        }
        for (int i = count - 1; i >= 0; i--) {
            int b = (int) ((value >> (7 * i)) & 0x7F);
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        int size = 1;
        while (size < 8 && (value >> (8 * size)) != 0) {
            size++;
        }
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) ((value >> (8 * i)) & 0xFF));
        }
    }
}
