/*
 * Stand-in for the notification ad SDK's config request (outside code: ads, not rebuilt): a GET
 * to the config server with the SDK's common parameters (BaseRequest), whose JSON answer becomes
 * a Config. sUrl is the setting that points it at a server (tests: the local StubServer).
 * Answer: {"show_after_install":min, "show_split":min, "end_hour":h, "notifications":[{"config_id",
 * "module_id", "layout", "btn_style", "times":[[startHour, endHour], ...]}, ...]}.
 */
package com.syvato.notification.main.config.manager;

import android.content.Context;

import com.syvato.notification.callback.DataCallback;
import com.syvato.notification.main.config.bean.Config;
import com.syvato.notification.main.config.bean.NotificationAdTime;
import com.syvato.notification.main.config.bean.NotificationConfig;
import com.syvato.notification.network.BaseRequest;
import com.syvato.notification.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConfigRequest extends BaseRequest {

    /** The config server. */
    public static String sUrl = "http://notification-config.example/api/v1/config";

    @Override
    protected String getUrl() {
        return sUrl;
    }

    /** Runs the request on the calling thread and tells the callback. */
    public void request(Context context, DataCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UrlUtils.appendParams(getUrl(), buildCommonParams(context)))
                    .openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                onError(callback, status, "HTTP " + status);
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            onData(callback, parse(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            onError(callback, -1, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Config parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Config config = new Config();
        config.setCanShowAdAfterInstallTime(o.optLong("show_after_install"));
        config.setShowAdSplit(o.optLong("show_split"));
        config.setAdEndHourOfDay(o.optInt("end_hour", 24));
        JSONArray list = o.optJSONArray("notifications");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            NotificationConfig nc = new NotificationConfig(c.getString("config_id"), c.getString("module_id"),
                    c.optInt("layout", 1), c.optInt("btn_style", 1));
            JSONArray times = c.optJSONArray("times");
            for (int j = 0; times != null && j < times.length(); j++) {
                nc.getAdTimeList().add(new NotificationAdTime(times.getJSONArray(j).getLong(0),
                        times.getJSONArray(j).getLong(1)));
            }
            config.getNotificationConfigList().add(nc);
        }
        return config;
    }
}
