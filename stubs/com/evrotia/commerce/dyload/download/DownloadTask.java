/*
 * Stand-in for the commerce SDK's DownloadTask (outside code): fetches one URL into a file by
 * HTTP GET, with a Wi-Fi-only switch and retries, and tells its listeners the progress and the
 * end, on the main thread if asked.
 */
package com.evrotia.commerce.dyload.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jb.ga0.commerce.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTask {

    public static final int STATUS_NO_WIFI = 1;
    public static final int STATUS_HTTP_ERROR = 2;
    public static final int STATUS_IO_ERROR = 3;

    private final DownloadManager mManager;
    private final String mUrl;
    private final Map<String, Object> mTags = new HashMap<String, Object>();
    private final List<IDownloadListener> mListeners = new ArrayList<IDownloadListener>();
    private String mFilePath;
    private boolean mNotifyOnUIThread = true;
    private boolean mOnlyWifi;
    private int mMaxRetryTimes;
    private volatile long mDownloadedBytes;
    private volatile long mFileSize;

    DownloadTask(DownloadManager manager, String url) {
        mManager = manager;
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public DownloadTask setFilePath(String path) {
        mFilePath = path;
        return this;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public DownloadTask setNotifyOnUIThread(boolean onUi) {
        mNotifyOnUIThread = onUi;
        return this;
    }

    public DownloadTask setOnlyWifi(boolean onlyWifi) {
        mOnlyWifi = onlyWifi;
        return this;
    }

    public DownloadTask setTag(String key, Object value) {
        mTags.put(key, value);
        return this;
    }

    public Object getTag(String key) {
        return mTags.get(key);
    }

    public DownloadTask setMaxRetryTimes(int times) {
        mMaxRetryTimes = times;
        return this;
    }

    public DownloadTask addListener(IDownloadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return this;
    }

    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /** Percent done, 0 to 100. */
    public int getDownloadProgress() {
        return mFileSize > 0 ? (int) (mDownloadedBytes * 100 / mFileSize) : 0;
    }

    public void start(final Context context) {
        mManager.run(new Runnable() {
            @Override
            public void run() {
                if (mOnlyWifi && !NetUtil.isWifiEnable(context)) {
                    fail(STATUS_NO_WIFI, "wifi required");
                    return;
                }
                int status = 0;
                String msg = null;
                for (int attempt = 0; attempt <= mMaxRetryTimes; attempt++) {
                    try {
                        if (fetch()) {
                            notifyListeners(new Runnable() {
                                @Override
                                public void run() {
                                    for (IDownloadListener l : new ArrayList<IDownloadListener>(mListeners)) {
                                        l.onDownloadComplete(DownloadTask.this);
                                    }
                                }
                            });
                            return;
                        }
                        status = STATUS_HTTP_ERROR;
                        msg = "http error";
                    } catch (IOException e) {
                        status = STATUS_IO_ERROR;
                        msg = e.toString();
                    }
                }
                fail(status, msg);
            }
        });
    }

    private boolean fetch() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            mFileSize = conn.getContentLength();
            File target = new File(mFilePath);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            File tmp = new File(mFilePath + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            mDownloadedBytes = 0;
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    mDownloadedBytes += n;
                    if (mFileSize > 0) {
                        final float progress = (float) mDownloadedBytes / mFileSize;
                        notifyListeners(new Runnable() {
                            @Override
                            public void run() {
                                for (IDownloadListener l : new ArrayList<IDownloadListener>(mListeners)) {
                                    l.onDownloadProgress(DownloadTask.this, progress);
                                }
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (mFileSize <= 0) {
                mFileSize = mDownloadedBytes;
            }
            target.delete();
            return tmp.renameTo(target);
        } finally {
            conn.disconnect();
        }
    }

    private void fail(final int status, final String msg) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                for (IDownloadListener l : new ArrayList<IDownloadListener>(mListeners)) {
                    l.onDownloadFail(DownloadTask.this, status, msg);
                }
            }
        });
    }

    private void notifyListeners(Runnable r) {
        if (mNotifyOnUIThread) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }
}
