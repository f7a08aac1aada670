/*
 * Stand-in for the statistics SDK's StatisticsManager (outside code). It keeps each record that
 * the app hands in, in order, and, when an upload URL is set (setUploadUrl, or the system
 * property "statistics.sdk.url"), POSTs the queued records there as text lines, one record a
 * line, from a background thread; a 200 answer removes them from the queue. The device id
 * (GOID) is a random id kept in the app's preferences. The local test server is
 * stubs/server/StubServer.java.
 */
package com.gau.go.gostaticsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gau.go.gostaticsdk.beans.OptionBean;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatisticsManager {

    private static final String TAG = "StatisticsManager";
    private static final String PREFS = "statistics_sdk";
    private static final String KEY_GOID = "goid";
    private static final int BASIC_INFO_LOG_ID = 19;
    /** At most this many records wait; the oldest go first. */
    private static final int MAX_PENDING = 1000;

    private static StatisticsManager sInstance;
    private static String sUploadUrl = System.getProperty("statistics.sdk.url");

    private static String sProcessName;
    private static String sUid;
    private static String sImei;
    private static String sProviderAuthority;

    private final Context mContext;
    private final List<String> mQueue = new ArrayList<String>();
    private final List<String> mSent = new ArrayList<String>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private boolean mLog;

    private StatisticsManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StatisticsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatisticsManager(context);
        }
        return sInstance;
    }

    /** Where queued records are POSTed; null keeps them queued. */
    public static synchronized void setUploadUrl(String url) {
        sUploadUrl = url;
    }

    public static synchronized String getUploadUrl() {
        return sUploadUrl;
    }

    /** Basic facts that go with every upload: process, user id, device id and the app's provider. */
    public static void initBasicInfo(String processName, String uid, String imei, String providerAuthority) {
        sProcessName = processName;
        sUid = uid;
        sImei = imei;
        sProviderAuthority = providerAuthority;
    }

    /** The device id of the statistics service, made once and kept. */
    public static synchronized String getGOID(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String goid = sp.getString(KEY_GOID, null);
        if (goid == null) {
            goid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_GOID, goid).commit();
        }
        return goid;
    }

    public void enableLog(boolean enable) {
        mLog = enable;
    }

    /** A record that is already a full line. */
    public void upLoadStaticData(String data) {
        enqueue(data, null);
    }

    public void upLoadStaticData(int logId, int functionId, String data) {
        enqueue(logId + "||" + functionId + "||" + data, null);
    }

    public void uploadStaticData(int logId, int functionId, String data) {
        upLoadStaticData(logId, functionId, data);
    }

    public void uploadStaticData(int logId, int functionId, String data, OnInsertDBListener listener) {
        enqueue(logId + "||" + functionId + "||" + data, listener);
    }

    public void uploadStaticDataForOptions(int logId, int functionId, String data,
            OnInsertDBListener listener, OptionBean... options) {
        enqueue(logId + "||" + functionId + "||" + data, listener);
    }

    public void upLoadBasicInfoStaticData(String productId, String uid, boolean isNew, boolean isUpgrade,
            String abUser, boolean isPay, int versionCode, String versionName, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append(BASIC_INFO_LOG_ID).append("||").append(productId).append("||").append(uid).append("||")
                .append(getGOID(mContext)).append("||").append(isNew ? 1 : 0).append("||")
                .append(isUpgrade ? 1 : 0).append("||").append(abUser).append("||").append(isPay ? 1 : 0)
                .append("||").append(versionCode).append("||").append(versionName).append("||").append(extra);
        enqueue(sb.toString(), null);
    }

    /** The records not yet accepted by the upload server. */
    public List<String> getPendingData() {
        synchronized (mQueue) {
            return new ArrayList<String>(mQueue);
        }
    }

    /** The records the upload server accepted. */
    public List<String> getSentData() {
        synchronized (mQueue) {
            return new ArrayList<String>(mSent);
        }
    }

    private void enqueue(String line, OnInsertDBListener listener) {
        synchronized (mQueue) {
            mQueue.add(line == null ? "" : line);
            while (mQueue.size() > MAX_PENDING) {
                mQueue.remove(0);
            }
        }
        if (mLog) {
            Log.d(TAG, "record: " + line);
        }
        if (listener != null) {
            listener.onInsertToDBFinish();
        }
        final String url = getUploadUrl();
        if (url != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    flush(url);
                }
            });
        }
    }

    /** POSTs every queued record to url; returns true if the server took them. */
    public boolean flush(String url) {
        List<String> batch;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return true;
            }
            batch = new ArrayList<String>(mQueue);
        }
        StringBuilder body = new StringBuilder();
        for (String s : batch) {
            body.append(s).append("\r\n");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            if (sUid != null) {
                conn.setRequestProperty("X-Uid", sUid);
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                synchronized (mQueue) {
                    mQueue.subList(0, Math.min(batch.size(), mQueue.size())).clear();
                    mSent.addAll(batch);
                    while (mSent.size() > MAX_PENDING) {
                        mSent.remove(0);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            if (mLog) {
                Log.w(TAG, "upload failed: " + e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
