/*
 * Stand-in for the remote private-box code server that mails a verification code to the
 * protection email and answers the same code. It runs on 127.0.0.1: a POST with the form fields
 * "email" and "mode" gets a fresh 6-digit code; instead of sending mail, the code is put in an
 * outbox that a test reads with lastCodeFor(email). Point PrivateBoxSecurity.serverUrl at getUrl().
 */
package com.nordelor.coolsms.privatebox.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PrivateBoxCodeServer {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> outbox = new HashMap<String, String>();
    private ServerSocket serverSocket;
    private Thread thread;

    /** Starts on the given port of 127.0.0.1 (0 picks a free one). */
    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "PrivateBoxCodeServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        serverSocket = null;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/privatebox/code";
    }

    /** The last code "mailed" to the address, or null. */
    public synchronized String lastCodeFor(String email) {
        return outbox.get(email);
    }

    private void serve() {
        while (true) {
            Socket socket;
            try {
                ServerSocket ss = serverSocket;
                if (ss == null) {
                    return;
                }
                socket = ss.accept();
            } catch (IOException e) {
                return;
            }
            try {
                handle(socket);
            } catch (IOException e) {
                // the client went away; serve the next one
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("content-length")) {
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        Map<String, String> form = parseForm(new String(body, 0, read, "UTF-8"));
        String email = form.get("email");
        int status;
        String answer;
        if (requestLine == null || !requestLine.startsWith("POST ") || email == null || !email.contains("@")) {
            status = 400;
            answer = "";
        } else {
            String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
            synchronized (this) {
                outbox.put(email, code);
            }
            status = 200;
            answer = code;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c < 0 && buf.size() == 0) {
            return null;
        }
        return buf.toString("UTF-8");
    }
}
