package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.text.TextUtils;

import com.nordelor.coolsms.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The protection email of the private box and the verification code that lets a user who forgot
 * the PIN set a new one. The email is kept as plain UTF-8 text in a file on the SD card. The code
 * comes from the code server at serverUrl, which mails it to the address and answers it.
 */
public class PrivateBoxSecurity {

    private static final String TAG = "PrivateBoxSecurity";

    /** Where requestFromServer asks for a code. Tests point it at their own server. */
    public static String serverUrl = "http://127.0.0.1:8089/privatebox/code";

    public static boolean saveEmail(String email, String path) {
        if (path == null) {
            return false;
        }
        OutputStream out = null;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write((email == null ? "" : email).getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Loger.e(TAG, "saveEmail failed", e);
            return false;
        } finally {
            close(out);
        }
    }

    /** The text of the file, trimmed; null when it cannot be read. */
    public static String readString(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(readAll(in), "UTF-8").trim();
        } catch (Exception e) {
            Loger.e(TAG, "readString failed", e);
            return null;
        } finally {
            close(in);
        }
    }

    public static String readEmail(String path) {
        return readString(path);
    }

    public static String readMailboxAccount(String path) {
        return readString(path);
    }

    /**
     * Keeps the last code answered for the retrieve mode: 111 (private box) next to its mailbox
     * account file, 110 next to the app's.
     */
    public static void storeResult(Activity activity, int mode, String code) {
        saveEmail(code, mode == 110 ? PrivateBoxPaths.appSecurityQuestionFile
                : PrivateBoxPaths.securityQuestionFile);
    }

    /**
     * Asks the code server to mail a verification code to email. Returns the code, or null when
     * the server cannot be reached or refuses.
     */
    public static String requestFromServer(Activity activity, String email, int mode) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&mode=" + mode;
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            String code = new String(readAll(in), "UTF-8").trim();
            in.close();
            return code.length() > 0 ? code : null;
        } catch (Exception e) {
            Loger.e(TAG, "requestFromServer failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
