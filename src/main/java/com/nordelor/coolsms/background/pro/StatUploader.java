/*
 * Gathers queued statistics records from StatisticsUploader's numbered buckets, formats each as a
 * line of "||"-separated fields ended by CRLF, encodes the batch with PayloadEncoder and posts it
 * over HTTP. The send methods share one pattern: check that the device is on the requested
 * network, drain the bucket into StatStore (or into the static pending set) under that record
 * kind's lock, take the stored set, post it, and clear it only when the server accepts it.
 * Acceptance is a first response line equal to "OK" (ignoring case), or HTTP status 200 for logs.
 * Type 4 and type 5 records skip this path and go straight to StatisticsManager. Each kind has its
 * own lock, so sends for different kinds never block one another.
 */
package com.nordelor.coolsms.background.pro;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.abtest.ABTest;
import com.nordelor.coolsms.codec.PayloadEncoder;
import com.nordelor.coolsms.modules.device.DeviceIdUtil;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.DateFormatUtil;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.gau.go.gostaticsdk.StatisticsManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Lazily created singleton with no instance fields. All state lives in static fields, so every
 * caller shares the same locks, URLs and pending set.
 */
public class StatUploader {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static StatUploader instance = null;

    /** Where statistics and logs are posted; a test points them at a local server. */
    public static String sStatsUrl = "http://stats.example/ClientData/DR?ptl=10";
    /**
     * sLogsUrl is read only by sendLogs; every other send posts to sStatsUrl. Each send copies the
     * URL into a local first, so a change made during a send does not affect that send.
     */
    public static String sLogsUrl = "http://logs.example/mobileAdv/log_new";

    /**
     * Each lock covers both the move into StatStore and the take-and-clear for one record kind:
     * eLock for EventRecord, hLock for StatEntryH, gLock for OldStatRecord and fLock for
     * ActionRecord. A send therefore cannot take a set while records of the same kind are still
     * being added.
     */
    private static final Object eLock = new Object();
    private static final Object hLock = new Object();
    private static final Object gLock = new Object();
    private static final Object fLock = new Object();

    /**
     * Guards the static pending set in both reloadPending and sendPendingRecords.
     */
    private static final Object pendingLock = new Object();

    /**
     * Static, so the pending set is shared across all callers. reloadPending merges into it
     * rather than replacing it wholesale.
     */
    private static Properties pending = new Properties();

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private StatUploader() {

    }

    /**
     * Synchronized on the class so that two threads calling at the same time cannot each create an
     * instance.
     */
    public synchronized static StatUploader getInstance() {
        if (instance == null) {
            instance = new StatUploader();
        }
        return instance;
    }

    /**
     * Only moves drained records into StatStore and posts nothing; the send methods do the network
     * work. Type 4, type 5 and pending records are not handled here.
     */
    public void uploadAll() {
        uploadERecords();
        uploadFRecords();
        uploadHRecords();
        uploadGRecords();
    }


    /**
     * The drain runs before the lock is taken; only the copy into StatStore is locked. A
     * concurrent sendHRecords therefore takes the store either before or after this whole batch,
     * never halfway through it. Values in bucket 0 that are not StatEntryH are dropped.
     */
    public void uploadHRecords() {
        Properties p = StatisticsUploader.drainPending(0);
        synchronized (hLock) {
            Iterator i = p.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> e = (Map.Entry) i.next();
                Object value = e.getValue();
                if (value instanceof StatEntryH) {
                    StatEntryH r = (StatEntryH) value;
                    StatStore.getInstance().addRecord(r);
                }
            }
        }
    }

    /**
     * Same as uploadHRecords, but for bucket 6 and OldStatRecord values under gLock.
     */
    public void uploadGRecords() {
        Properties p = StatisticsUploader.drainPending(6);
        synchronized (gLock) {
            Iterator i = p.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> e = (Map.Entry) i.next();
                Object value = e.getValue();
                if (value instanceof OldStatRecord) {
                    OldStatRecord r = (OldStatRecord) value;
                    StatStore.getInstance().addRecord(r);
                }
            }
        }
    }

    /**
     * Same as uploadHRecords, but for bucket 1 and EventRecord values under eLock.
     */
    public void uploadERecords() {
        Properties p = StatisticsUploader.drainPending(1);
        synchronized (eLock) {
            Iterator i = p.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> e = (Map.Entry) i.next();
                Object value = e.getValue();
                if (value instanceof EventRecord) {
                    EventRecord r = (EventRecord) value;
                    StatStore.getInstance().addRecord(r);
                }
            }
        }
    }

    /**
     * Same as uploadHRecords, but for bucket 2 and ActionRecord values under fLock.
     */
    public void uploadFRecords() {
        Properties p = StatisticsUploader.drainPending(2);
        synchronized (fLock) {
            Iterator i = p.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> e = (Map.Entry) i.next();
                Object value = e.getValue();
                if (value instanceof ActionRecord) {
                    ActionRecord r = (ActionRecord) value;
                    StatStore.getInstance().addRecord(r);
                }
            }
        }
    }

    /**
     * flushStats is called before bucket 3 is drained. The drained values then merge into pending
     * with putAll, so a newly drained entry whose key is already present replaces the older value.
     */
    public void reloadPending() {
        StatisticsUploader.flushStats();

        Properties p = StatisticsUploader.drainPending(3);
        synchronized (pendingLock) {
            // Merging under the lock means a concurrent send never sees a half-built set. Records
            // still held from an earlier unsent attempt are kept.
            pending.putAll(p);
        }
    }

    /**
     * Returns true when the StatisticsManager call returns normally and false when it throws
     * anything. The last argument is the app version followed by the literal "||en||-1".
     */
    public boolean reportBasicInfo() {
        try {
            StatisticsManager.getInstance(MmsApp.getMmsApp()).upLoadBasicInfoStaticData(
                    "134", AppConfig.getUidString(),
                    false, false, ABTest.getInstance().getUser(), false,
                    AppConfig.getAppVersionCode(), AppConfig.getAppVersionName(),
                    PackageUtil.getAppVersion() + "||en||-1");

            // Logged at error level, but only as a marker that the call returned.
            Loger.e("StatisticManager", "Upload>>>>>>>>>>>>>>>>>>>>");
            return true;
        } catch (Throwable e) {
            // NOTE: ignore the exception
        }
        return false;
    }

    /**
     * mobile picks the required network: true needs a mobile connection, false needs Wi-Fi. It
     * returns true when there was nothing to send or the server answered "OK". It returns false on
     * a network mismatch, a null take, a null payload, any exception, or any other reply. On a
     * network mismatch, nothing is drained.
     */
    public boolean sendHRecords(boolean mobile) {
        boolean shouldCleanCache = false;
        if (!(mobile ? NetworkUtil.isMobileNetwork(MmsApp.getApplication())
                        : NetworkUtil.isWifi(MmsApp.getApplication()))) {
            shouldCleanCache = false;
        } else {
            // Read once so that the whole batch goes to a single address.
            final String url = sStatsUrl;
            // Called before the lock is taken because it takes hLock itself. It moves the latest
            // bucket contents into the store so this send includes them.
            uploadHRecords();
            synchronized (hLock) {
                Properties p = StatStore.getInstance().takeHRecords();
                // Returning from inside the synchronized block releases hLock as usual.
                if (p == null) {
                    shouldCleanCache = false;
                    return shouldCleanCache;
                }

                // An empty set counts as success: there is nothing left to send, so the caller is
                // told the cache is already clean.
                if (p.isEmpty()) {
                    shouldCleanCache = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // Passes false for reportIfNeeded, so the j001/j005 check never runs and the
                    // return value can be ignored.
                    appendHRecords(p, sb, false);
                    try {
                        // A null encoding skips the post, and the method returns false with the
                        // store left as it was.
                        String payload = PayloadEncoder.encode(sb.toString());
                        if (payload != null) {
                            BasicHttpEntity entity = new BasicHttpEntity();
                            // The encoded string is sent as UTF-8 bytes in a non-chunked entity.
                            InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
                            entity.setContent(is);
                            entity.setChunked(false);

                            HttpPost post = new HttpPost(url);
                            post.setEntity(entity);

                            HttpParams httpParameters = new BasicHttpParams();
                            // 15 * 1000 ms gives a 15-second limit for connecting and a separate
                            // 15-second limit between reads.
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            try {
                                HttpResponse response = httpClient.execute(post);

                                InputStream content = response.getEntity().getContent();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        content));
                                // Only the first line of the body is read. An empty body gives
                                // null, which does not equal "OK", so the records stay stored.
                                String line = reader.readLine();
                                reader.close();
                                if ("OK".equalsIgnoreCase(line)) {
                                    // 取走并清除缓存数据
                                    StatStore.getInstance().clearHRecords();
                                    shouldCleanCache = true;
                                }
                            } finally {
                                // Runs whether execute or reading the reply succeeds or throws, so
                                // the connection is released on every path.
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return shouldCleanCache;
    }

    /**
     * Appends one line for each StatEntryH value in p, in the Hashtable's iteration order, which
     * is not insertion order. With reportIfNeeded true, it returns true if any record has
     * optionCode "j001" or "j005" with optionResult 1. The check runs before appendHLine, so a
     * disabled record can set the flag even though it writes no line.
     */
    private boolean appendHRecords(Properties p, StringBuffer sb, boolean reportIfNeeded) {
        boolean shouldReportIfNeeded = false;

        if (p == null || p.size() == 0) {
            return shouldReportIfNeeded;
        }

        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof StatEntryH) {
                StatEntryH r = (StatEntryH) value;
                // The !shouldReportIfNeeded test skips the string comparisons once a match has
                // been found.
                if (reportIfNeeded && !shouldReportIfNeeded
                        && ("j001".equals(r.optionCode) || "j005".equals(r.optionCode))
                        && r.optionResult == 1) {
                    shouldReportIfNeeded = true;
                }
                appendHLine(r, sb);
            }
        }
        return shouldReportIfNeeded;
    }

    /**
     * Writes 21 positional fields joined by "||". Adding, removing or reordering a field moves
     * every later field to a new position in the line.
     */
    private void appendHLine(StatEntryH r, StringBuffer sb) {
        // A disabled record produces no line at all, not an empty line.
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append(r.logId).append("||");
        String id = DeviceIdUtil.getDeviceId();
        // A null device id becomes an empty field, which keeps the field count at 21.
        sb.append(id == null ? "" : id).append("||");
        sb.append(r.time).append("||");
        sb.append(r.functionId).append("||");
        sb.append(r.sender).append("||");
        sb.append(r.optionCode).append("||");
        sb.append(r.optionResult).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(r.channel).append("||");
        sb.append(r.versionCode).append("||");
        sb.append(r.versionName).append("||");
        // Values of -1 or below are written as empty. For example, entrance 3 gives "3||" and
        // entrance -1 gives just "||".
        sb.append(r.entrance > -1 ? r.entrance : "").append("||");
        sb.append(r.tabCategory > -1 ? r.tabCategory : "").append("||");
        // position is written exactly as stored, so -1 appears as "-1". G and E lines blank it
        // instead.
        sb.append(r.position).append("||");
        sb.append("0").append("||");
        // The GOID is looked up again for every line rather than once per batch.
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(r.relatedObject).append("||");
        sb.append(r.adId).append("||");
        sb.append(r.remark).append("||");
        sb.append(r.extra).append("||");
        sb.append(r.detail);
        sb.append("\r\n");
    }

    /**
     * Follows the same steps and return rules as sendHRecords, for OldStatRecord under gLock with
     * takeGRecords and clearGRecords.
     */
    public boolean sendGRecords(boolean mobile) {
        boolean shouldCleanCache = false;
        if (!(mobile ? NetworkUtil.isMobileNetwork(MmsApp.getApplication())
                        : NetworkUtil.isWifi(MmsApp.getApplication()))) {
            shouldCleanCache = false;
        } else {
            final String url = sStatsUrl;
            uploadGRecords();
            synchronized (gLock) {
                Properties p = StatStore.getInstance().takeGRecords();
                if (p == null) {
                    shouldCleanCache = false;
                    return shouldCleanCache;
                }

                if (p.isEmpty()) {
                    shouldCleanCache = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // reportIfNeeded is false, so only the lines matter here.
                    appendGRecords(p, sb, false);
                    try {
                        String payload = PayloadEncoder.encode(sb.toString());
                        if (payload != null) {
                            BasicHttpEntity entity = new BasicHttpEntity();
                            InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
                            entity.setContent(is);
                            entity.setChunked(false);

                            HttpPost post = new HttpPost(url);
                            post.setEntity(entity);

                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            HttpResponse response = httpClient.execute(post);

                            InputStream content = response.getEntity().getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    content));
                            String line = reader.readLine();
                            if ("OK".equalsIgnoreCase(line)) {
                                // 取走并清除缓存数据
                                StatStore.getInstance().clearGRecords();
                                shouldCleanCache = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return shouldCleanCache;
    }

    /**
     * Same as appendHRecords, for OldStatRecord values, each formatted by appendGLine.
     */
    private boolean appendGRecords(Properties p, StringBuffer sb, boolean reportIfNeeded) {
        boolean shouldReportIfNeeded = false;

        if (p == null || p.size() == 0) {
            return shouldReportIfNeeded;
        }

        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof OldStatRecord) {
                OldStatRecord r = (OldStatRecord) value;
                if (reportIfNeeded && !shouldReportIfNeeded
                        && ("j001".equals(r.optionCode) || "j005".equals(r.optionCode))
                        && r.optionResult == 1) {
                    shouldReportIfNeeded = true;
                }
                appendGLine(r, sb);
            }
        }
        return shouldReportIfNeeded;
    }

    /**
     * Writes 19 fields. It ends at remark with no extra or detail fields, and unlike appendHLine
     * it blanks a negative position.
     */
    private void appendGLine(OldStatRecord r, StringBuffer sb) {
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append(r.logId).append("||");
        String id = DeviceIdUtil.getDeviceId();
        sb.append(id == null ? "" : id).append("||");
        sb.append(r.time).append("||");
        sb.append(r.functionId).append("||");
        sb.append(r.sender).append("||");
        sb.append(r.optionCode).append("||");
        sb.append(r.optionResult).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(r.channel).append("||");
        sb.append(r.versionCode).append("||");
        sb.append(r.versionName).append("||");
        sb.append(r.entrance > -1 ? r.entrance : "").append("||");
        sb.append(r.tabCategory > -1 ? r.tabCategory : "").append("||");
        // A position of -1 or below becomes an empty field.
        sb.append(r.position > -1 ? r.position : "").append("||");
        sb.append("0").append("||");
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(r.relatedObject).append("||");
        sb.append(r.adId).append("||");
        sb.append(r.remark);
        sb.append("\r\n");
    }

    // TYPE 4
    public void uploadType4Records() {
        Properties p = StatisticsUploader.drainPending(4);
        // A null or empty drain returns before any StringBuffer is built.
        if (p == null || p.size() <= 0) {
            return;
        }
        // Any Throwable ends the loop here silently.
        try {
            StringBuffer sb = new StringBuffer();
            uploadHEntries(p, sb, false);
        } catch (Throwable e) {
        }
    }

    /**
     * The j001/j005 flag works as in appendHRecords. Each record's line is uploaded on its own,
     * and the buffer is replaced afterwards so that the next call does not resend earlier lines.
     */
    private boolean uploadHEntries(Properties p, StringBuffer sb, boolean reportIfNeeded) {
        boolean shouldReportIfNeeded = false;

        if (p == null || p.size() == 0) {
            return shouldReportIfNeeded;
        }
        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof StatEntryH) {
                StatEntryH r = (StatEntryH) value;
                if (reportIfNeeded && !shouldReportIfNeeded
                        && ("j001".equals(r.optionCode) || "j005".equals(r.optionCode))
                        && r.optionResult == 1) {
                    shouldReportIfNeeded = true;
                }

                // logId 103 selects the short line and the three-argument uploadStaticData, which
                // receives logId and functionId separately. Every other logId is sent as a full
                // line through upLoadStaticData.
                if (r.logId == 103) {
                    appendHShortLine(r, sb);
                    StatisticsManager.getInstance(MmsApp.getMmsApp()).uploadStaticData(r.logId, r.functionId,
                            sb.toString());
                    // A fresh buffer keeps each upload to exactly one record's text.
                    sb = new StringBuffer();
                } else {
                    appendHFullLine(r, sb);
                    StatisticsManager.getInstance(MmsApp.getMmsApp()).upLoadStaticData(
                            sb.toString());
                    sb = new StringBuffer();
                }
            }
        }
        return shouldReportIfNeeded;
    }

    /**
     * Writes 10 fields and leaves out logId, device id, time, country, channel and version. The
     * 103 path passes logId and functionId to StatisticsManager as arguments, and functionId is
     * also repeated as the first field.
     */
    private void appendHShortLine(StatEntryH r, StringBuffer sb) {
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append(r.functionId).append("||");
        sb.append(r.sender).append("||");
        sb.append(r.optionCode).append("||");
        sb.append(r.optionResult).append("||");
        sb.append(r.entrance > -1 ? r.entrance : "").append("||");
        sb.append(r.tabCategory > -1 ? r.tabCategory : "").append("||");
        sb.append(r.position).append("||");
        sb.append(r.relatedObject).append("||");
        sb.append(r.detail).append("||");
        sb.append(r.adId);
        sb.append("\r\n");
    }

    /**
     * The same layout as appendHLine without remark and extra, giving 19 fields that end with
     * detail. It is public, unlike the other line builders.
     */
    public void appendHFullLine(StatEntryH r, StringBuffer sb) {
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append(r.logId).append("||");
        String id = DeviceIdUtil.getDeviceId();
        sb.append(id == null ? "" : id).append("||");
        sb.append(r.time).append("||");
        sb.append(r.functionId).append("||");
        sb.append(r.sender).append("||");
        sb.append(r.optionCode).append("||");
        sb.append(r.optionResult).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(r.channel).append("||");
        sb.append(r.versionCode).append("||");
        sb.append(r.versionName).append("||");
        sb.append(r.entrance > -1 ? r.entrance : "").append("||");
        sb.append(r.tabCategory > -1 ? r.tabCategory : "").append("||");
        sb.append(r.position).append("||");
        sb.append("0").append("||");
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(r.relatedObject).append("||");
        sb.append(r.adId).append("||");
        sb.append(r.detail);
        sb.append("\r\n");
    }

    /**
     * Takes no network parameter and sends only on a mobile connection; on Wi-Fi it returns false
     * and drains nothing. Otherwise it follows sendHRecords' steps for EventRecord under eLock.
     */
    public boolean sendERecords() {
        boolean shouldCleanCache = false;
        boolean shouldReportIfNeeded = false;

        if (!NetworkUtil.isMobileNetwork(MmsApp.getApplication())) {
            shouldCleanCache = false;
        } else {
            final String url = sStatsUrl;
            uploadERecords();
            synchronized (eLock) {
                Properties p = StatStore.getInstance().takeERecords();
                if (p == null) {
                    shouldCleanCache = false;
                    return shouldCleanCache;
                }

                if (p.isEmpty()) {
                    shouldCleanCache = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // reportIfNeeded is true here, which makes this the only batch send that can
                    // trigger reportBasicInfo.
                    shouldReportIfNeeded = appendERecords(p, sb, true);
                    try {
                        if (shouldReportIfNeeded) {
                            // Runs before the post, and its result is not checked, so it happens
                            // even when the post later fails.
                            reportBasicInfo();
                        }
                        String payload = PayloadEncoder.encode(sb.toString());
                        if (payload != null) {
                            BasicHttpEntity entity = new BasicHttpEntity();
                            InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
                            entity.setContent(is);
                            entity.setChunked(false);

                            HttpPost post = new HttpPost(url);
                            post.setEntity(entity);

                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters,
                                    15 * 1000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            HttpResponse response = httpClient.execute(post);

                            InputStream content = response.getEntity().getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    content));
                            String line = reader.readLine();

                            if ("OK".equalsIgnoreCase(line)) {
                                // 取走并清除缓存数据
                                StatStore.getInstance().clearERecords();
                                shouldCleanCache = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return shouldCleanCache;
    }

    /**
     * Same as appendHRecords, for EventRecord values formatted by appendELine. Here the returned
     * flag is what drives reportBasicInfo.
     */
    private boolean appendERecords(Properties p, StringBuffer sb, boolean reportIfNeeded) {
        boolean shouldReportIfNeeded = false;

        if (p == null || p.size() == 0) {
            return shouldReportIfNeeded;
        }

        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof EventRecord) {
                EventRecord r = (EventRecord) value;
                if (reportIfNeeded && !shouldReportIfNeeded
                        && ("j001".equals(r.optionCode) || "j005".equals(r.optionCode))
                        && r.optionResult == 1) {
                    shouldReportIfNeeded = true;
                }
                appendELine(r, sb);
            }
        }
        return shouldReportIfNeeded;
    }

    /**
     * Uses the same 19-field layout as appendGLine, ending with remark.
     */
    private void appendELine(EventRecord r, StringBuffer sb) {
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append(r.logId).append("||");
        String id = DeviceIdUtil.getDeviceId();
        sb.append(id == null ? "" : id).append("||");
        sb.append(r.time).append("||");
        sb.append(r.functionId).append("||");
        sb.append(r.sender).append("||");
        sb.append(r.optionCode).append("||");
        sb.append(r.optionResult).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(r.channel).append("||");
        sb.append(r.versionCode).append("||");
        sb.append(r.versionName).append("||");
        sb.append(r.entrance > -1 ? r.entrance : "").append("||");
        sb.append(r.tabCategory > -1 ? r.tabCategory : "").append("||");
        sb.append(r.position > -1 ? r.position : "").append("||");
        sb.append("0").append("||");
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(r.relatedObject).append("||");
        sb.append(r.adId).append("||");
        sb.append(r.remark);
        sb.append("\r\n");
    }

    // Uploader for the pending records
    public boolean sendPendingRecords(boolean mobile) {
        boolean shouldCleanCache = false;
        if (!(mobile ? NetworkUtil.isMobileNetwork(MmsApp.getApplication())
                        : NetworkUtil.isWifi(MmsApp.getApplication()))) {
            shouldCleanCache = false;
        } else {
            final String url = sStatsUrl;
            // Called outside pendingLock because it takes that lock itself for the merge.
            reloadPending();
            synchronized (pendingLock) {
                if (pending.isEmpty()) {
                    shouldCleanCache = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // Builds straight from the shared set. This is safe to iterate only because
                    // pendingLock is held and the only writer in this class takes the same lock.
                    appendJRecords(pending, sb);

                    try {
                        String payload = PayloadEncoder.encode(sb.toString());
                        if (payload != null) {
                            BasicHttpEntity entity = new BasicHttpEntity();
                            InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
                            entity.setContent(is);
                            entity.setChunked(false);

                            HttpPost post = new HttpPost(url);
                            post.setEntity(entity);

                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            try {
                                HttpResponse response = httpClient.execute(post);

                                InputStream content = response.getEntity().getContent();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        content));
                                String line = reader.readLine();
                                reader.close();
                                if ("OK".equalsIgnoreCase(line)) {
                                    // 取走并清除缓存数据
                                    pending.clear();
                                    shouldCleanCache = true;
                                }
                            } finally {
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return shouldCleanCache;
    }

    /**
     * Only SimpleStatEntry values are written; any other value is skipped.
     */
    private void appendJRecords(Properties p, StringBuffer sb) {
        if (p == null || p.size() == 0) {
            return;
        }

        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof SimpleStatEntry) {
                SimpleStatEntry r = (SimpleStatEntry) value;
                appendJLine(r, sb);
            }
        }
    }

    /**
     * Writes 12 fields, starting with the constant "24". Time comes before the device id, the
     * opposite of the other layouts. There is no enabled check. A null remark becomes empty, but
     * other null fields are written as the text "null" by StringBuffer.append.
     */
    private void appendJLine(SimpleStatEntry r, StringBuffer sb) {
        if (r == null || sb == null) {
            return;
        }

        sb.append("24").append("||");
        sb.append(r.time).append("||");
        String id = DeviceIdUtil.getDeviceId();
        sb.append(id == null ? "" : id).append("||");
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(r.category).append("||");
        sb.append(r.action).append("||");
        sb.append(r.label).append("||");
        sb.append(r.value).append("||");
        sb.append(r.remark != null ? r.remark : "").append("||");
        sb.append(r.result).append("||");
        sb.append(r.extra);
        sb.append("\r\n");
    }

    // TYPE 5

    public void uploadType5Records() {
        Properties p = StatisticsUploader.drainPending(5);
        if (p == null || p.size() <= 0) {
            return;
        }
        try {
            StringBuffer sb = new StringBuffer();
            appendIRecords(p, sb);
            StatisticsManager.getInstance(MmsApp.getMmsApp()).upLoadStaticData(sb.toString());
        } catch (Throwable e) {
        }
    }

    /**
     * Collects one line per FlagRecord value into the shared buffer; other value types are
     * skipped.
     */
    private void appendIRecords(Properties p, StringBuffer sb) {
        if (p == null || p.size() == 0) {
            return;
        }

        Iterator i = p.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof FlagRecord) {
                FlagRecord r = (FlagRecord) value;
                appendILine(r, sb);
            }
        }
    }

    /**
     * Writes 16 fields, starting with the constant "27". The time appears twice: first formatted
     * as "yyyy-MM-dd HH:mm:ss", then as the raw value.
     */
    private void appendILine(FlagRecord r, StringBuffer sb) {
        if (r == null || !r.enabled) {
            return;
        }
        if (sb == null) {
            return;
        }
        sb.append("27").append("||");
        String id = DeviceIdUtil.getImei(MmsApp.getApplication());
        // A null IMEI is written as a fixed run of zeros, while a null device id on the next line
        // becomes an empty field.
        sb.append(id == null ? "000000000000000" : id).append("||");
        String did = DeviceIdUtil.getDeviceId();
        sb.append(did == null ? "" : did).append("||");
        sb.append(StatisticsManager.getGOID(MmsApp.getApplication())).append("||");
        sb.append(RegionUtil.getCountryCode()).append("||");
        sb.append(AppConfig.getUidString()).append("||");
        sb.append(AppConfig.getAppVersionName()).append("||");
        sb.append("6").append("||");
        sb.append(DateFormatUtil.format("yyyy-MM-dd HH:mm:ss", r.time)).append("||");
        sb.append(r.time).append("||");
        sb.append(r.category).append("||");
        sb.append(r.action).append("||");
        sb.append(r.label).append("||");
        sb.append(r.value).append("||");
        sb.append(r.count).append("||");
        sb.append(r.extra);
        sb.append("\r\n");
    }

    // Uploader for logs
    public boolean sendLogs(boolean mobile) {
        // Posts the list from Loger.gf to the log URL. It returns false on a network mismatch, a
        // null list, a null payload, a non-200 status or any Throwable, and true for an empty list
        // or a 200 response. Success is judged by the HTTP status alone; the body is not read.
        boolean shouldCleanCache = false;
        if (!(mobile ? NetworkUtil.isMobileNetwork(MmsApp.getApplication())
                        : NetworkUtil.isWifi(MmsApp.getApplication()))) {
            shouldCleanCache = false;
        } else {
            final String url = sLogsUrl;
            ArrayList list = Loger.gf();
            if (list != null) {
                if (list.isEmpty()) {
                    shouldCleanCache = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // At most 300 entries are written. Loger.rf is called on any 200 response,
                    // whatever the list size was.
                    appendLogEntries(list, sb);
                    try {
                        String payload = PayloadEncoder.encode(sb.toString());
                        if (payload != null) {
                            BasicHttpEntity e = new BasicHttpEntity();
                            InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
                            e.setContent(is);
                            e.setChunked(false);

                            HttpPost post = new HttpPost(url);
                            post.setEntity(e);

                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            try {
                                HttpResponse response = httpClient.execute(post);

                                if (response.getStatusLine().getStatusCode() == 200) {
                                    // Runs only after a 200 status, so a failed post leaves the
                                    // logs for the next attempt.
                                    Loger.rf();
                                    shouldCleanCache = true;
                                }
                            } finally {
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                    } catch (Throwable e) {
                        // NOTE: ignore any exception here
                    }
                }
            }
        }
        return shouldCleanCache;
    }

    /**
     * Writes one header line and then up to the first 300 entries. For example, a list of 450
     * gives the header plus entries 0 to 299. An empty or null list writes nothing, not even a
     * header.
     */
    private void appendLogEntries(ArrayList list, StringBuffer sb) {
        if (list == null || list.size() == 0) {
            return;
        }

        // build header
        appendLogHeader(sb);

        for (int i = 0; i < list.size() && i < 300; i++) {
            appendLogLine((String) list.get(i), sb);
        }
    }

    /**
     * Writes 12 fields: the current local time, the channel ("0" if null), the constants "-1",
     * "android", "2" and "0" in their set positions, the OS release, the model, the uid, the
     * version name, the device info and the device id ("no id" if null).
     */
    private void appendLogHeader(StringBuffer sb) {
        Time t = new Time();
        t.setToNow();
        sb.append(t.format("%Y-%m-%d %H:%M:%S")).append("||");
        String ch = PackageUtil.getChannel(MmsApp.getApplication());
        sb.append(ch == null ? "0" : ch).append("||");
        sb.append("-1").append("||");
        sb.append("android").append("||");
        sb.append(Build.VERSION.RELEASE).append("||");
        sb.append(Build.MODEL).append("||");
        sb.append(AppConfig.getUid()).append("||");
        sb.append("2").append("||");
        sb.append(AppConfig.getAppVersionName()).append("||");
        sb.append("0").append("||");
        sb.append(DeviceUtils.getDeviceInfo()).append("||");
        String did = DeviceIdUtil.getDeviceId();
        sb.append(did == null ? "no id" : did);
        sb.append("\r\n");
    }

    /**
     * Skips null or empty lines. Each kept line gets the fixed prefix "6||2||1||" before its text.
     */
    private void appendLogLine(String line, StringBuffer sb) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (sb == null) {
            return;
        }

        sb.append("6||2||1||");
        sb.append(line);
        sb.append("\r\n");
    }
}
