/*
 * Loads store category pages asynchronously. dispatch starts a new thread per call, load makes a
 * blocking GET and buffers the whole reply, and parse maps the JSON to a single ThemePage wrapped
 * in a list. Every failure, including a non-200 status, ends as a null result. For page 1 of the
 * two root categories, the cache write happens before the callback runs, so a callback that reads
 * DownloadSwitch sees the fresh list. The callback is held weakly and is called on the worker
 * thread.
 */
package com.nordelor.coolsms.ui.uiutil;

import com.nordelor.coolsms.ui.store.host.StoreHost;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeItem;
import com.nordelor.coolsms.ui.store.model.ThemePage;
import com.nordelor.coolsms.util.Loger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one page of a store category from the store server on a background thread and hands
 * it to the callback (result 1 and a one-page list, or 0 and null), if the callback still exists.
 * The first page of the theme (100260) and sticker (100266) lists is also kept in DownloadSwitch.
 * <p>
 * Request: GET http://&lt;StoreHost&gt;/CountryInterface/list?category=&lt;id&gt;&amp;page=&lt;n&gt;.
 * Reply: JSON {"page", "totalPages", "total", "items": [{"name": cover url, "description": badge
 * url, "detail": {"packageName", "title", "author", "description", "category", "downloadUrl",
 * "iconUrl", "language", "price", "free", "versionCode", "slot", "sortOrder", "downloadCount",
 * "previewUrls" (one preview URL per sticker of a pack)}}]}.
 */
public class TaskDispatcher {

    private static final String TAG = "TaskDispatcher";
    /**
     * Fifteen seconds, applied both to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    public static void dispatch(final WeakReference<ResultCallback> callback, final int categoryId,
            final int page, final int requestCode) {
        // Each call gets its own unpooled thread; requestCode is used only in the thread's name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ThemePage> result = null;
                try {
                    // Network, HTTP and JSON errors all throw out of load and leave result null.
                    result = load(categoryId, page);
                } catch (Exception e) {
                    Loger.w(TAG, "store list request failed: " + e);
                }
                // Only page 1 is cached: category 100266 page 2 is delivered but not stored, and
                // other categories are never stored.
                if (result != null && page == 1) {
                    if (categoryId == 100260) {
                        DownloadSwitch.putCache("themeRootListCache", result);
                    } else if (categoryId == 100266) {
                        DownloadSwitch.putCache("stickerRootListCache", result);
                    }
                }
                // If the callback has been garbage-collected, the result is dropped, but the cache
                // write above has already happened.
                ResultCallback cb = callback != null ? callback.get() : null;
                if (cb != null) {
                    // This runs on the worker thread, so a callback that touches views has to post
                    // to the main thread.
                    cb.onResult(result != null ? 1 : 0, result);
                }
            }
        }, "TaskDispatcher-" + requestCode).start();
    }

    private static ArrayList<ThemePage> load(int categoryId, int page) throws Exception {
        // Example: category 100260, page 2 requests the path
        // /CountryInterface/list?category=100260&page=2 on the host from StoreHost.getHost().
        URL url = new URL("http://" + StoreHost.getHost() + "/CountryInterface/list?category="
                + categoryId + "&page=" + page);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 returns null, which dispatch reports as result 0.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // Malformed JSON makes the JSONObject constructor throw, and dispatch catches it.
            return parse(new JSONObject(out.toString("UTF-8")));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Maps the JSON to the model without any I/O. Missing fields fall back to defaults: page 1,
     * totalPages 1, total 0, price 0, free true, versionCode 1, slot -1.
     */
    static ArrayList<ThemePage> parse(JSONObject json) {
        ThemePage page = new ThemePage();
        page.setCurrentPage(json.optInt("page", 1));
        page.setTotalPages(json.optInt("totalPages", 1));
        page.setTotal(json.optInt("total", 0));
        // The result code is set to 1 unconditionally; a failed request never gets this far.
        page.setResultCode(1);
        ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();
        JSONArray array = json.optJSONArray("items");
        // A missing or non-array "items" gives an empty item list; entries that are not objects
        // are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            ThemeItem item = new ThemeItem();
            item.setName(o.optString("name", null));
            item.setDescription(o.optString("description", null));
            JSONObject d = o.optJSONObject("detail");
            // An item without a detail object is still added, with no detail set.
            if (d != null) {
                ThemeDetail detail = new ThemeDetail();
                detail.setPackageName(d.optString("packageName", null));
                detail.setTitle(d.optString("title", null));
                detail.setAuthor(d.optString("author", null));
                detail.setDescription(d.optString("description", null));
                detail.setCategory(d.optString("category", null));
                detail.setDownloadUrl(d.optString("downloadUrl", null));
                detail.setIconUrl(d.optString("iconUrl", null));
                detail.setLanguage(d.optString("language", null));
                detail.setPrice(d.optInt("price", 0));
                detail.setFree(d.optBoolean("free", true));
                detail.setVersionCode(d.optInt("versionCode", 1));
                detail.setSlot(d.optInt("slot", -1));
                detail.setSortOrder(d.optInt("sortOrder", 0));
                detail.setDownloadCount(d.optInt("downloadCount", 0));
                JSONArray previews = d.optJSONArray("previewUrls");
                if (previews != null) {
                    // One string per preview entry, in server order; without previewUrls the
                    // detail's previews stay unset.
                    String[] urls = new String[previews.length()];
                    for (int k = 0; k < urls.length; k++) {
                        urls[k] = previews.optString(k);
                    }
                    detail.setPreviewUrls(urls);
                }
                item.setDetail(detail);
            }
            items.add(item);
        }
        page.setItems(items);
        // The single page is wrapped in a list because both the callback and the DownloadSwitch
        // cache take an ArrayList.
        ArrayList<ThemePage> result = new ArrayList<ThemePage>();
        result.add(page);
        return result;
    }
}
