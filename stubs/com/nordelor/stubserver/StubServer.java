/*
 * Local replacement for the app's remote servers, for tests: one HTTP server on 127.0.0.1 that
 * stands in for the statistics upload (StatUploader: Base64 "||" lines, answers "OK"), the log
 * upload, the statistics SDK upload, the crash-report upload, the version server of the in-app
 * update (checks the X-Auth-Token with the app's secret, answers the configured version JSON or
 * "{}"), the update check of the About page ("|||" fields) and plain file downloads (APKs,
 * images). A test points the app at it through the settings: StatUploader.sStatsUrl
 * (baseUrl() + STATS_PATH + "?ptl=10") and sLogsUrl, StatisticsManager.setUploadUrl,
 * TimeReporter.sReportUrl, FtpVersionInfoHandler.UPFATEHOST (baseUrl()) and
 * AppConfig.checkUpdateUrl (baseUrl() + UPDATE_CHECK_PATH + "?").
 */
package com.nordelor.stubserver;

import com.evrotia.commerce.ftpupdate.security.Signature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    public static final String STATS_PATH = "/ClientData/DR";
    public static final String LOGS_PATH = "/mobileAdv/log_new";
    public static final String SDK_STATS_PATH = "/sdk/stat";
    public static final String CRASH_PATH = "/crash/report";
    public static final String VERSION_PATH = "/api/v4/product/versions";
    public static final String UPDATE_CHECK_PATH = "/versions/check";
    public static final String FILES_PATH = "/files/";

    private final HttpServer server;
    private final String secretKey;

    /** Decoded statistics lines, log lines, SDK records and crash reports, as they came. */
    public final List<String> statLines = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> sdkLines = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    /** Query strings of version requests whose signature matched. */
    public final List<String> versionQueries = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private volatile String versionJson = "{}";
    private volatile String updateCheckAnswer;
    private volatile String statsAnswer = "OK";

    /**
     * @param secretKey the app's version secret (string cfg_commerce_ftpupdate_app_secret_key)
     */
    public StubServer(String secretKey) throws IOException {
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(STATS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(Base64.getDecoder().decode(read(ex).trim()), StandardCharsets.UTF_8);
                addLines(statLines, body);
                answer(ex, 200, statsAnswer);
            }
        });
        server.createContext(LOGS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(Base64.getDecoder().decode(read(ex).trim()), StandardCharsets.UTF_8);
                addLines(logLines, body);
                answer(ex, 200, "");
            }
        });
        server.createContext(SDK_STATS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                addLines(sdkLines, read(ex));
                answer(ex, 200, "");
            }
        });
        server.createContext(CRASH_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                crashReports.add(read(ex));
                answer(ex, 200, "");
            }
        });
        server.createContext(VERSION_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
                String expected = Signature.sign("GET", VERSION_PATH, StubServer.this.secretKey,
                        query == null ? "" : URLDecoder.decode(query, "UTF-8"), "");
                if (token == null || (!token.equals(expected)
                        && !token.equals(Signature.sign("GET", VERSION_PATH, StubServer.this.secretKey, query, "")))) {
                    answer(ex, 400, "");
                    return;
                }
                versionQueries.add(query);
                answer(ex, 200, versionJson);
            }
        });
        server.createContext(UPDATE_CHECK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String a = updateCheckAnswer;
                if (a == null) {
                    answer(ex, 404, "");
                } else {
                    answer(ex, 200, a);
                }
            }
        });
        server.createContext(FILES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] data = files.get(ex.getRequestURI().getPath().substring(FILES_PATH.length()));
                if (data == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, data.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(data);
                    out.close();
                }
                ex.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The JSON the version server answers; "{}" means no update. */
    public void setVersionJson(String json) {
        versionJson = json;
    }

    /** The "|||" answer of the update check; null answers 404. */
    public void setUpdateCheckAnswer(String answer) {
        updateCheckAnswer = answer;
    }

    /** The first line the statistics upload gets ("OK" accepts). */
    public void setStatsAnswer(String answer) {
        statsAnswer = answer;
    }

    /** Serves data at baseUrl() + "/files/" + name; returns that URL. */
    public String putFile(String name, byte[] data) {
        files.put(name, data);
        return baseUrl() + FILES_PATH + name;
    }

    private static void addLines(List<String> list, String body) {
        for (String line : body.split("\r\n")) {
            if (!line.isEmpty()) {
                list.add(line);
            }
        }
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        ex.close();
    }
}
