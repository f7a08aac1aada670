/*
 * Asks a server whether a newer app version exists and stores the reply in the static UpdateInfo
 * fields. It can then show a dialog that opens the download or records a postponement. checkUpdate
 * builds the query, downloads the body and passes it to parseUpdateInfo, while showUpdateDialog
 * and openDownloadUrl read the fields that parse left behind. The dialog therefore reflects
 * whatever the last parse wrote, and should follow a check that returned RESULT_OK. Reminder
 * choices are saved to preferences as a string flag, a postponement counter and a timestamp.
 */
package com.nordelor.coolsms.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdater {
    private static String TAG = "VersionUpdate";
    public static int RESULT_OK = 0;
    public static int RESULT_ERROR = 1;
    public static int RESULT_NOT_FOUND = 2;
    /**
     * Shared, process-wide state that parseUpdateInfo writes and the dialog and download code
     * read. Every field is static, so a new parse overwrites the previous one.
     */
    public static final class UpdateInfo {
        public static int versionCode;

        public static int TYPE_1 = 1;
        public static int TYPE_2 = 2;
        public static int TYPE_3 = 3;
        public static int TYPE_4 = 4;
        public static int TYPE_5 = 5;
        public static int TYPE_6 = 6;

        public static String updateContent = null;
        public static String downloadUrl = null;
        public static String updateTitle = null;
        public static String updateExtra = null;
        public static String updateRemark = null;

        public static boolean forceUpdate = false;
        public static boolean silentUpdate = false;
    }

    /**
     * Returns RESULT_OK only when the server answers 200 and the body parses. Any other status
     * gives RESULT_NOT_FOUND. An exception, including a malformed body thrown from
     * parseUpdateInfo, leaves RESULT_ERROR, and fields assigned before the failure keep their new
     * values.
     */
    public static int checkUpdate (final Context context, int updateType){
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DefaultHttpClient httpClient = null;
        int result = RESULT_ERROR;
        Locale locale = Locale.getDefault();
        // Produces a tag such as "ko-KR" or "zh-CN". A locale without a country gives "ko-", which
        // matches neither branch and selects hotThemeTypeId.
        String language = String.format(Locale.US, "%s-%s", locale.getLanguage(), locale.getCountry());

        // The finished query has the form bn=<type id>&v=<version
        // name>&channel=<uid>&type=<updateType>&p=<category id>, and each value is appended as its
        // plain string.
        String urlString = AppConfig.checkUpdateUrl + "bn=";

        if (0 == language.compareTo("ko-KR")){
            urlString += AppConfig.featuredThemeTypeId;
        } else if (0 == language.compareTo("zh-CN")){
            urlString += AppConfig.newThemeTypeId;
        } else {
            urlString += AppConfig.hotThemeTypeId;
        }
        urlString += "&";

        //versionname
        urlString += "v=";
        urlString += AppConfig.getAppVersionName();

        // channel
        urlString += "&channel=";
        urlString += AppConfig.getUid();

        //type 更新类型
        urlString += "&type=";
        urlString += updateType;

        urlString += "&p=";
        urlString += AppConfig.themeCategoryId;

        try{
            HttpGet httpGet = NetworkUtil.createHttpGet(urlString);
            httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == 200) {
                inputStream = response.getEntity().getContent();
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies the body in 64-byte chunks until read returns -1. The String constructor
                // then decodes the bytes with the platform default charset.
                byte[] buffer = new byte[64];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byteArrayOutputStream.flush();

                String content = new String(byteArrayOutputStream.toByteArray());
                parseUpdateInfo(content);
                result = RESULT_OK;

            } else {
                result = RESULT_NOT_FOUND;
            }
        }catch(Exception e){
            Loger.e(TAG, "Http error");
        }finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                }
            }
            // Each call creates its own client, so shutting down its connection manager here
            // releases that call's connections whatever the outcome.
            if (httpClient != null) {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Expects six fields separated by "|||": version code, content, download URL, title, extra and
     * remark. "12|||Bug fixes|||U|||T|||E|||R" sets versionCode 12 and remark "R". A missing
     * divider makes indexOf return -1, and substring then throws after the earlier fields are
     * already set. A non-numeric first field makes parseInt throw. The remark takes everything
     * after the fifth divider, including any further dividers.
     */
    private static void parseUpdateInfo (String content){
        String dividerString = "|||";
        int startIndex = 0;
        int endIndex = content.indexOf(dividerString);
        UpdateInfo.versionCode  = Integer.parseInt(content.substring(startIndex, endIndex));
        startIndex = endIndex + dividerString.length();

        endIndex = content.indexOf(dividerString, startIndex);
        UpdateInfo.updateContent = content.substring(startIndex, endIndex);
        startIndex = endIndex + dividerString.length();

        endIndex = content.indexOf(dividerString, startIndex);
        UpdateInfo.downloadUrl = content.substring(startIndex, endIndex);
        startIndex = endIndex + dividerString.length();

        endIndex = content.indexOf(dividerString, startIndex);
        UpdateInfo.updateTitle = content.substring(startIndex, endIndex);
        startIndex = endIndex + dividerString.length();

        endIndex = content.indexOf(dividerString, startIndex);
        UpdateInfo.updateExtra = content.substring(startIndex, endIndex);
        startIndex = endIndex + dividerString.length();

        UpdateInfo.updateRemark = content.substring(startIndex);
    }

    public static boolean openDownloadUrl(final String downloadUrl, final Context context) {
        if (context == null || downloadUrl == null) {
            return false;
        }

        boolean downloadUrlValid = true;
        // The URL counts as valid when it contains a "/" and ".apk" anywhere, with no check on
        // their order. A URL without ".apk" returns false without starting anything.
        int start = downloadUrl.lastIndexOf("/");
        int end = downloadUrl.indexOf(".apk");

        if (start < 0 || end < 0) {
            downloadUrlValid = false;
        }

        if (null != downloadUrl && downloadUrlValid) {
            // Special uids are sent to the app's own store page in the Play Store app. If that app
            // is missing, the direct download URL is opened instead. Other exceptions return
            // false.
            if (AppConfig.isSpecialUid()) {
                String pathString = "market://details?id=" + context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pathString));
                intent.setPackage("com.android.vending");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Uri uri = Uri.parse(downloadUrl);
                    if (uri != null) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e2) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            // Other uids open the download URL with whatever activity handles ACTION_VIEW.
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
            Uri uri = Uri.parse(downloadUrl);
            if (uri != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent1);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Always sets the about-screen red point flag in the common preferences, which are committed
     * separately from CustomPreference. A postponement (show false) increments the later counter,
     * and choosing download resets it. Two "later" taps give 2, and a download tap after them
     * gives 0.
     */
    public static void saveRemindState(boolean show, Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        customPreference.putString("pref_key_remind_update_new", String.valueOf(show));
        SharedPreferences preferences = SharedPrefsHelper.getCommonPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_key_about_show_redpoint", true);
        editor.commit();
        if (!show) {
            int times = customPreference.getInt("pref_remind_later_times", 0);
            times++;
            customPreference.putInt("pref_remind_later_times", times);
        } else {
            customPreference.putInt("pref_remind_later_times", 0);
        }
        customPreference.commit(context);
    }

    public static void saveRemindTime(Long time, Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        // The time is stored as a decimal string of epoch milliseconds, and a null Long is stored
        // as "null".
        customPreference.putString("pref_key_remind_time", String.valueOf(time));
        customPreference.commit(context);
    }

    /**
     * Shows updateContent from the last parsed reply, with the layout's checkbox hidden.
     * Cancelling and tapping Later both count as a postponement and stamp the current time.
     * Download opens the URL and resets the counter, whether or not an activity was found.
     */
    public static void showUpdateDialog(final Context context) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.new_version_update_title);

        String msg = UpdateInfo.updateContent;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.checkbox_view, null, false);
        dialog.setCustomView(view);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(msg);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.GONE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                saveRemindState(false, context);
                saveRemindTime(new Date().getTime(), context);
            }
        });

        dialog.setPositiveButton(context.getResources().getString(R.string.download_now),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openDownloadUrl(UpdateInfo.downloadUrl, context);
                saveRemindState(true, context);
            }
        });

        dialog.setNegativeButton(context.getResources().getString(R.string.later),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveRemindState(false, context);
                saveRemindTime(new Date().getTime(), context);
            }
        });

        dialog.show();
    }

}
