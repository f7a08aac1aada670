/*
 * Decodes push payload JSON into PushMessage and acts on it: showing a stored message as a dialog,
 * opening its URL or numeric target, downloading its image, checking installed packages and
 * reporting events. showPushDialog reads a payload saved in shared preferences under a
 * per-position key, parses it, checks the display window and clears the stored keys. It then shows
 * a CustomAlertDialog whose buttons report "close" or "click", and the right button hands its
 * action to ActionDispatcher. recordEvent and prefetchImage work on background threads, the latter
 * on one fixed pool shared by every call. Most errors are caught and printed rather than passed to
 * callers.
 */
package com.nordelor.coolsms.wecloudpush;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.util.DirectoryUtil;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.nordelor.coolsms.wecloudpush.action.ActionDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PushMessageParser {

    /**
     * Shared by all prefetchImage calls, so at most five downloads run at once and later ones wait
     * in the queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Swallows any close failure, so prefetchImage's finally block can call it on streams that are
     * null or already closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Missing keys come back from optString as "" and from optLong as 0, so each field set here is
     * non-null after a successful parse. If the text is not a JSON object, the exception is
     * printed and a PushMessage with null strings and id 0 is returned. Some setters store into
     * other fields; for example, "type" ends up in PushMessage.title.
     */
    public static PushMessage parse(String message) {
        PushMessage pushMessage = new PushMessage();
        try {
            JSONObject jsonObject = new JSONObject(message);
            pushMessage.setDType(jsonObject.optString("d_type"));
            pushMessage.setType(jsonObject.optString("type"));
            pushMessage.setMessageId(jsonObject.optLong("message_id"));
            pushMessage.setTitle(jsonObject.optString("title"));
            pushMessage.setContent(jsonObject.optString("content"));
            pushMessage.setIcon(jsonObject.optString("icon"));
            pushMessage.setBanner(jsonObject.optString("banner"));
            pushMessage.setActionType(jsonObject.optString("action_type"));
            pushMessage.setActionParam(jsonObject.optString("action_param"));
            pushMessage.setWarmType(jsonObject.optString("warm_type"));
            pushMessage.setPackageList(jsonObject.optString("package_list"));
            pushMessage.setVip(jsonObject.optString("is_vip"));
            pushMessage.setPosition(jsonObject.optString("position"));
            pushMessage.setButtonLeft(jsonObject.optString("button_left"));
            pushMessage.setButtonRight(jsonObject.optString("button_right"));
            pushMessage.setActionTypeRight(jsonObject.optString("action_type_right"));
            pushMessage.setActionParamRight(jsonObject.optString("action_param_right"));
            pushMessage.setDisBeginTime(jsonObject.optString("dis_begin_time"));
            pushMessage.setDisEndTime(jsonObject.optString("dis_end_time"));
            pushMessage.setSaleStartDate(jsonObject.optString("sale_start_date"));
            pushMessage.setSaleEndDate(jsonObject.optString("sale_end_date"));
            pushMessage.setActionWords(jsonObject.optString("action_words"));
            pushMessage.setWithdrawId(jsonObject.optLong("withdraw_id"));
            pushMessage.setWithdrawType(jsonObject.optString("withdraw_type"));
            pushMessage.setRawJson(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    // param has the form "className?key=value&key=value"; values become typed extras
    public static Intent buildIntent(Context context, Intent intent, String param) {
        try {
            // Without a "?", split yields one element and the whole param becomes the class name
            // with no extras. Example: "a.B?x=5&y=true&z=abc" gives class a.B with int x=5,
            // boolean y=true and String z="abc". A pair without "=" throws at index 1, and the
            // outer catch then skips the remaining pairs and setClassName.
            String[] array = param.split("\\?");
            if (array.length != 1) {
                String className = array[0];
                String[] data = array[1].split("&");
                for (int i = 0; i < data.length; ++i) {
                    // split("=") also cuts at any later "=", so for "k=a=b" the value is just "a".
                    String key = data[i].split("=")[0];
                    String value = data[i].split("=")[1];
                    // The quote characters stay inside the stored string.
                    if (value.contains("\"")) {
                        intent.putExtra(key, value);
                        continue;
                    }
                    try {
                        // Conversion order matters. A quoted value stays a String, a value that
                        // fits in an int becomes an int, and the boolean step comes before long.
                        // Only "true" or "false", in any case, becomes a boolean; other text goes
                        // on to the long step.
                        int intdata = Integer.valueOf(value).intValue();
                        intent.putExtra(key, intdata);
                        continue;
                    } catch (Exception ex) {
                        // ignore
                    }
                    try {
                        // The explicit check is needed because Boolean.valueOf returns false for
                        // any text other than "true", which would turn arbitrary words into false.
                        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                            boolean booleandata = Boolean.valueOf(value).booleanValue();
                            intent.putExtra(key, booleandata);
                            continue;
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                    try {
                        long longdata = Long.valueOf(value).longValue();
                        intent.putExtra(key, longdata);
                        continue;
                    } catch (Exception ex) {
                        // ignore
                    }
                    intent.putExtra(key, value);
                }
                // From here on, only the part before "?" names the target class.
                param = className;
            }
            // Resolves the class name inside the package of the given context.
            intent.setClassName(context, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Builds a sample payload with the same keys that parse reads. action_param and
     * action_param_right are chosen by actionType "1" through "7"; any other value leaves those
     * keys out, so parse yields "". A null actionType throws at the first equals, and the method
     * then returns "".
     */
    public static String buildTestPayload(String d_type, String actionType, String type, String position) {
        String message = "";
        try {
            JSONObject mess = new JSONObject();
            mess.put("message_id", 12345678L);
            mess.put("title", "100 Ways to Use Z Camera");
            mess.put("content", "Follow us on Facebook for the funniest how-to guide and latest photography ideas!");
            mess.put("is_vip", "1");
            mess.put("action_type", actionType);
            // d_type "3" overwrites the content set above and adds action_words.
            if ("3".equals(d_type)) {
                mess.put("action_words", "马上去抢>>>");
                mess.put("content", "又一波双11红包雨!");
            }

            if (actionType.equals("1")) {
                mess.put("action_param", "http://www.qq.com");
            } else if (actionType.equals("2")) {
                mess.put("action_param", "market://details?id=com.gtp.nextlauncher.trial&referrer=utm_source%3DZCamera%26utm_medium%3DHyperlink%26utm_campaign%3DSetWallpaper");
            } else if (actionType.equals("3")) {
                mess.put("action_param", "com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity?type=1");
            } else if (actionType.equals("4")) {
                mess.put("action_param", "");
            } else if (actionType.equals("5")) {
                mess.put("action_param", "");
            } else if (actionType.equals("6")) {
                mess.put("action_param", "www.qq.com");
            } else if (actionType.equals("7")) {
                mess.put("action_param", "100226");
            }

            // Contains all three codes, so every isWarmType check is true for the parsed message.
            mess.put("warm_type", "1,2,3");
            mess.put("banner", "http://i.niupic.com/images/2016/06/23/GNx2B1.png");
            mess.put("icon", "http://www.uimaker.com/uploads/allimg/111101/1_111101085050_5.png");

            mess.put("package_list", "com.facebook.katana1,com.sohu.inputmethod.sogou2");
            mess.put("type", type);
            mess.put("d_type", d_type);
            mess.put("position", position);

            mess.put("button_left", "取消2");
            mess.put("button_right", "确定2");

            // action_type_right and withdraw_type both repeat actionType.
            mess.put("action_type_right", actionType);
            if ("1".equals(actionType)) {
                mess.put("action_param_right", "www.csdn.net");
            } else if ("2".equals(actionType)) {
                mess.put("action_param_right", "market://details?id=com.gtp.nextlauncher.trial&referrer=utm_source%3DZCamera%26utm_medium%3DHyperlink%26utm_campaign%3DSetWallpaper");
            } else if ("3".equals(actionType)) {
                mess.put("action_param_right", "com.nordelor.coolsms.ui.AboutActivity");
            } else if (actionType.equals("4")) {
                // action type 4 has no right-side parameter
            } else if (actionType.equals("5")) {
                mess.put("action_param_right", "http://www.uimaker.com/uploads/allimg/111101/1_111101085050_5.png");
            } else if (actionType.equals("6")) {
                mess.put("action_param_right", "www.baidu.com");
            } else if (actionType.equals("7")) {
                mess.put("action_param_right", "100226");
            }
            mess.put("withdraw_id", 12345678L);
            mess.put("withdraw_type", actionType);
            message = mess.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }


    /**
     * Returns true when the current time is inside the begin/end window at second precision. An
     * empty bound is replaced by the current time text, which then matches by string alone,
     * whatever the other bound holds. Otherwise the current time must be strictly after begin and
     * before end. Text not in the "yyyy-MM-dd HH:mm:ss" form makes parse throw, and the method
     * returns false.
     */
    private static boolean isInDisplayWindow(PushMessage message) {
        boolean flag = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new java.util.Date();

            String beginTime = message.getDisBeginTime();
            String endTime = message.getDisEndTime();
            String currentTime = format.format(currentDate);
            if (TextUtils.isEmpty(beginTime)) {
                beginTime = currentTime;
            }

            if (TextUtils.isEmpty(endTime)) {
                endTime = currentTime;
            }

            Date beginDate = format.parse(beginTime);
            Date endDate = format.parse(endTime);
            // Matching either bound to the second counts as inside. Without this check, a time in
            // the same second as end would fail endDate.after, because currentDate carries
            // milliseconds that the parsed bound lacks.
            if (currentTime.equals(beginTime)
                    || currentTime.equals(endTime)) {
                flag = true;
            } else {
                if (endDate.after(currentDate)) {
                    if (beginDate.before(currentDate)) {
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        }
        return flag;
    }


    /**
     * Position "1" to "4" selects the preference key that holds a saved payload. Any other
     * position, or an empty saved string, shows nothing. A payload outside its display window
     * stays stored. Every failure, including one from the dialog, is caught and printed.
     */
    public static void showPushDialog(final Activity activity, String position) {
        try {

            SharedPreferences sp = null;
            String prefKey = null;
            String content = "";
            sp = SharedPrefsHelper.getCommonPreferences(activity);

            if ("1".equals(position)) {
                prefKey = "pref_key_wecloud_push_main_conversation";
            } else if ("2".equals(position)) {
                prefKey = "pref_key_wecloud_push_contacts";
            } else if ("3".equals(position)) {
                prefKey = "pref_key_wecloud_push_resources";
            } else if ("4".equals(position)) {
                prefKey = "pref_key_wecloud_push_discovery";
            }


            if (!TextUtils.isEmpty(prefKey)) {
                content = sp.getString(prefKey, "");
            }

            if (!TextUtils.isEmpty(content)) {
                final PushMessage message = parse(content);
                String cancel = message.getButtonLeft();
                String ok = message.getButtonRight();

                if (isInDisplayWindow(message)) {

                    // The keys are cleared with a synchronous commit before the dialog is shown,
                    // so this payload is not offered again from the key even if showing fails.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("pref_key_wecloud_push_message_id", 0L);
                    editor.putString("pref_key_wecloud_push_message_position", "");
                    editor.putString(prefKey, "");
                    editor.commit();

                    final CustomAlertDialog dialog = new CustomAlertDialog(activity);
                    dialog.setNegativeButton(cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    recordEvent(String.valueOf(message.getMessageId()), "close", "1", message.getDType(), message.getActionType());
                                }
                            });
                    dialog.setCancelable(false);

                    dialog.setPositiveButton(ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    recordEvent(String.valueOf(message.getMessageId()), "click", "1", message.getDType(), message.getActionType());
                                    try {
                                        // The right button's action type comes from
                                        // action_type_right, not action_type.
                                        ActionDispatcher.dispatch(activity, message, message.getActionTypeRight());
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            });
                    // Type "3" with a non-empty banner shows the banner image in a custom layout;
                    // everything else gets a plain title and message.
                    if ("3".equals(message.getType())
                            && !TextUtils.isEmpty(message.getBanner())) {
                        View view = LayoutInflater.from(activity).inflate(R.layout.wecloud_push_message_dialog, null, false);
                        dialog.setCustomView(view);
                        TextView wecloud_push_title = (TextView) view.findViewById(R.id.wecloud_push_title);
                        KPNetworkImageView wecloud_push_item = (KPNetworkImageView) view.findViewById(R.id.wecloud_push_item);
                        TextView wecloud_push_content = (TextView) view.findViewById(R.id.wecloud_push_content);
                        // The layout's own title view is hidden because the dialog title carries
                        // the text.
                        wecloud_push_title.setVisibility(View.GONE);
                        dialog.setTitle(message.getTitle());
                        wecloud_push_content.setText(message.getContent());
                        wecloud_push_item.setDefaultImageResId(R.drawable.wecloud_banner_default);
                        wecloud_push_item.setErrorImageResId(R.drawable.wecloud_banner_default);
                        wecloud_push_item.setImageUrl(message.getBanner());
                    } else {
                        dialog.setTitle(message.getTitle());
                        dialog.setMessage(message.getContent());
                    }
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    recordEvent(String.valueOf(message.getMessageId()), "show", "1", message.getDType(), message.getActionType());
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    /**
     * packages is a comma-separated list. The method returns true as soon as one entry equals the
     * package name of an installed non-system app. Example: "x.a,x.b" is true when only x.b is
     * user-installed. Null or empty gives false without querying PackageManager. Entries are not
     * trimmed, so a space after a comma stops that entry from matching.
     */
    public static boolean hasInstalledApp(Context context, String packages) {
        boolean flag = false;

        if (!TextUtils.isEmpty(packages)) {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageLists = packageManager.getInstalledPackages(0);
            String[] array = packages.split(",");
            for (String pname : array) {
                for (int i = 0; i < packageLists.size(); i++) {
                    PackageInfo packageInfo = packageLists.get(i);

                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        if (pname.equals(packageInfo.packageName)) {
                            flag = true;
                            break;
                        }
                    }
                }

                // Ends the outer loop once the inner loop has found a match.
                if (flag)
                    break;
            }
        }
        return flag;
    }

    public static void clearPushNotifications(Context context) {
        NotificationActions.clearNotifications(context);
    }

    public static void showNotification(Context context, PushMessage message) {
        NotificationActions.startSubsPurchase(context, 45);
    }

    /**
     * The URL is written to the default preferences only when it is non-empty, but the flag in the
     * common preferences is set to true on every call. The two writes go to different preference
     * files and use separate synchronous commits.
     */
    public static void saveSvipUrl(Context context, String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (!TextUtils.isEmpty(url)) {
            sp.edit().putString("pref_key_wecloud_push_message_svip_url", url).commit();
        }
        SharedPreferences sps = SharedPrefsHelper.getCommonPreferences(MmsApp.getMmsApp());
        SharedPreferences.Editor edit = sps.edit();
        edit.putBoolean("pref_key_has_wecloud_discount_msg", true);
        edit.commit();
    }

    public static void openActionUrl(Context context, PushMessage message) {
        String data = message.getActionParam();
        if ("2".equals(message.getDType())) {
            data = message.getActionParamRight();
        }

        Uri uri = Uri.parse(data);
        if (TextUtils.isEmpty(uri.getAuthority())) {
            data = "http://" + data;
        }
        NotificationActions.openUrl(context, data);
    }

    /**
     * Chooses the parameter the same way as openActionUrl. The text must be a decimal int; for
     * example, "100226" gives id 100226. Anything else, including "", is silently ignored.
     */
    public static void openActionActivity(Context context, PushMessage message) {
        String data = message.getActionParam();
        if ("2".equals(message.getDType())) {
            data = message.getActionParamRight();
        }
        try {
            int id = Integer.valueOf(data).intValue();
            NotificationActions.notifyChange(context, id);
        } catch (Exception e) {
            // not a numeric parameter
        }
    }

    /**
     * The arguments are captured as finals. The pid lookup and the upload both happen on the
     * executor's thread, not the caller's.
     */
    public static void recordEvent(final String messageId, final String event,
                                   final String position, final String dType, final String actionType) {

        ThreadExecutors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String pid = PackageUtil.getPid(MmsApp.getApplication());
                StatisticsUploader.upload(messageId, event, position, dType, actionType, pid);
            }
        }, 1);
    }


    /**
     * Returns with no callback when message or listener is null. For type "3", the banner URL is
     * used if present, otherwise the icon; every other type uses the icon.
     */
    public static void prefetchImage(final PushMessage message, final MessageListener listener) {

        if (message == null
                || listener == null) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream inStream = null;
                OutputStream fos = null;
                try {
                    String path = null;
                    if ("3".equals(message.getType())) {
                        if (!TextUtils.isEmpty(message.getBanner())) {
                            path = message.getBanner();
                        } else {
                            path = message.getIcon();
                        }
                    } else {
                        path = message.getIcon();
                    }
                    URL url = new URL(path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setRequestMethod("GET");
                    // The input stream is opened before the status check, so a status of 400 or
                    // more throws here and ends in onFailed. A status other than 200 that does not
                    // throw reaches neither callback.
                    inStream = conn.getInputStream();
                    if (conn.getResponseCode() == 200) {
                        String image = FileUtils2.getStoragePath("wecloud");
                        DirectoryUtil.makeDir(image);
                        // Each message id gets one file, so a repeated id overwrites the earlier
                        // image. Example: id 42 gives wecloud_notification_image_42.png in the
                        // wecloud storage directory.
                        image = image + "/" + "wecloud_notification_image_" + message.getMessageId() + ".png";
                        if (!TextUtils.isEmpty(image)) {
                            // The whole response is buffered in memory before the file is opened.
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = inStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, len);
                            }

                            File file = new File(image);
                            fos = new FileOutputStream(file);
                            outStream.writeTo(fos);
                            outStream.close();
                            inStream.close();
                            fos.close();
                            fos.flush();
                            // remark carries the local file path to the listener.
                            message.setRemark(image);
                            listener.onImageReady(message);
                        } else {
                            listener.onFailed();
                        }
                    }
                } catch (Exception e) {
                    // An empty icon or banner path makes new URL throw, so it ends here too. The
                    // rethrown RuntimeException is captured by the Future that submit returns,
                    // which is not kept, so the caller never sees it.
                    listener.onFailed();
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } finally {
                    // These closes matter when an exception skipped the ones above; on the success
                    // path they repeat them harmlessly.
                    closeQuietly(inStream);
                    closeQuietly(fos);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }


}
