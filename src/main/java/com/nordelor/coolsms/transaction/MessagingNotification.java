package com.nordelor.coolsms.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Arrays;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.net.AccountSettings;
import com.nordelor.coolsms.smspopup.PopupMessage;
import com.nordelor.coolsms.ui.preference.notification.CustomVibratePatternPreference;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.coolsms.util.Loger;

/**
 * The status bar notifications of messages: new unread messages, send failures, delivery reports
 * and failed downloads, and the unread count they show.
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";
    private static final String CHANNEL_ID = "messages";

    public static final int NOTIFICATION_ID = 123;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 789;
    public static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 531;
    public static final int DELIVERY_NOTIFICATION_ID = 373737;
    public static final String EXTRA_UNDELIVERED = "undelivered_flag";
    public static final String EXTRA_FAILED_DOWNLOAD = "failed_download_flag";

    private static volatile int unreadCount;

    private MessagingNotification() {
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static int getNotificationIcon() {
        return R.drawable.state_notify_msg;
    }

    public static int getDefaultIcon() {
        return R.drawable.state_notify_msg;
    }

    public static int getSmallIconId() {
        return R.drawable.state_notify_msg;
    }

    /** Unread messages counted at the last update. */
    public static int getUnreadCount() {
        return unreadCount;
    }

    private static PendingIntent openAppIntent(Context context, Intent extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(context.getPackageName());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context context, int id, String title, String text, Intent extras, boolean alert) {
        post(context, id, title, text, extras, alert, getSmallIconId());
    }

    private static void post(Context context, int id, String title, String text, Intent extras, boolean alert,
            int icon) {
        init(context);
        // Sound and vibration of an alert as the notification settings give them (the contact's
        // own while NotifyPrefs has a current phone); from API 26 on they belong to the channel.
        String channel = CHANNEL_ID;
        Uri sound = null;
        long[] vibrate = null;
        if (alert) {
            NotifyPrefs prefs = NotifyPrefs.getInstance();
            String ringtone = prefs.getString("pref_key_receive_msg_ringtone",
                    "content://settings/system/notification_sound");
            if (ringtone != null && ringtone.length() > 0) {
                sound = Uri.parse(ringtone);
            }
            if (prefs.getBoolean("pref_key_vibrate_yesornot", true)) {
                vibrate = CustomVibratePatternPreference.getVibratePatternPreference(context,
                        prefs.getString("pref_key_receive_vibrate_pattern",
                                context.getString(R.string.pref_vibrate_pattern_default)));
            }
            channel = alertChannel(context, sound, vibrate);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(openAppIntent(context, extras));
        if (alert) {
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSound(sound).setVibrate(vibrate);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }

    /** The channel that alerts with this sound and vibration (one per combination). */
    private static String alertChannel(Context context, Uri sound, long[] vibrate) {
        if (Build.VERSION.SDK_INT < 26) {
            return CHANNEL_ID;
        }
        String id = CHANNEL_ID + "_" + Integer.toHexString((sound + "|" + Arrays.toString(vibrate)).hashCode());
        NotificationChannel ch = new NotificationChannel(id,
                context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        ch.enableVibration(vibrate != null);
        ch.setVibrationPattern(vibrate);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        return id;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    private static int count(Context context, Uri uri, String selection, int dbSrc, String... args) {
        Cursor c = SmsMmsDbManager.query(context, uri, new String[] {"_id"}, selection, args, null, dbSrc);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static int queryUnread(Context context, int dbSrc) {
        return count(context, Uri.parse("content://sms/inbox"), "read = 0", dbSrc)
                + count(context, Uri.parse("content://mms/inbox"), "read = 0", dbSrc);
    }

    /** Posts (or updates) the new-message notification; isNew also alerts. */
    public static void notifyNewMessage(Context context, boolean isNew, boolean isStatusMessage, int dbSrc,
            PopupMessage message) {
        String title;
        String text;
        // New-message notifications off (for the current contact or for all): nothing is posted.
        if (isNew && !AccountSettings.isStateBarEnabled(context)) {
            return;
        }
        unreadCount = queryUnread(context, dbSrc);
        if (message != null) {
            title = message.getName() != null ? message.getName() : message.getAddress();
            text = message.getBody();
        } else {
            String[] latest = latestUnread(context, dbSrc);
            if (latest == null && unreadCount == 0) {
                cancelNotification(context, NOTIFICATION_ID);
                return;
            }
            // Only unread MMS: no sender text at hand here.
            title = latest != null ? latest[0] : context.getString(R.string.notification_multiple_title, unreadCount);
            text = latest != null ? latest[1] : context.getString(R.string.notification_mms_text);
        }
        if (unreadCount > 1) {
            title = context.getString(R.string.notification_multiple_title, unreadCount);
        }
        if (dbSrc == 1) {
            // Private-box messages show the title, text and icon chosen in the privacy settings.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            title = prefs.getString("pref_key_private_box_hidden_title",
                    context.getString(R.string.def_privacy_notify_title));
            text = prefs.getString("pref_key_private_box_hidden_content",
                    context.getString(R.string.def_privacy_notify_content));
            int icon = "default".equals(prefs.getString("pref_key_private_box_icon", "default"))
                    ? R.drawable.state_notify_msg_lock : getDefaultIcon();
            post(context, NOTIFICATION_ID, title, text, null, isNew, icon);
            return;
        }
        post(context, NOTIFICATION_ID, title, text, null, isNew);
    }

    public static void notifyNewMessage(Context context, boolean isNew, boolean isStatusMessage, int dbSrc) {
        notifyNewMessage(context, isNew, isStatusMessage, dbSrc, null);
    }

    /** Posts the notification of a new MMS with the given text. */
    public static void notifyMessage(Context context, boolean isNew, boolean isStatusMessage, String body,
            PopupMessage message) {
        unreadCount = queryUnread(context, 0);
        String title = message != null && message.getName() != null ? message.getName()
                : context.getString(R.string.notification_multiple_title, Math.max(1, unreadCount));
        post(context, NOTIFICATION_ID, title, body == null ? "" : body, null, isNew);
    }

    private static String[] latestUnread(Context context, int dbSrc) {
        Cursor c = SmsMmsDbManager.query(context, Uri.parse("content://sms/inbox"),
                new String[] {"address", "body"}, "read = 0", null, "date DESC", dbSrc);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    /** Tells that a message could not be sent. */
    public static void notifyMessageFailed(Context context, boolean isNew, int dbSrc) {
        int failed = count(context, Uri.parse("content://sms"), "type = 5", dbSrc);
        Intent extras = new Intent();
        extras.putExtra(EXTRA_UNDELIVERED, true);
        post(context, MESSAGE_FAILED_NOTIFICATION_ID, context.getString(R.string.notification_failed_title),
                context.getString(R.string.notification_failed_text, Math.max(1, failed)), extras, isNew);
    }

    /** Tells that an MMS could not be downloaded. */
    public static void notifyDownloadFailed(Context context, int dbSrc) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_FAILED_DOWNLOAD, true);
        post(context, DOWNLOAD_FAILED_NOTIFICATION_ID, context.getString(R.string.notification_failed_title),
                context.getString(R.string.notification_download_failed_text), extras, true);
    }

    public static boolean isFailedToDeliverIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_UNDELIVERED, false);
    }

    public static boolean isFailedDownloadIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FAILED_DOWNLOAD, false);
    }

    /** A delivery report arrived: refresh the notifications. */
    public static void notifyStatusChanged(Context context, boolean isNew, boolean isStatusMessage, int dbSrc) {
        updateUnreadIndicator(context, dbSrc);
    }

    /** Shows a toast when the SMS with that id was delivered. */
    public static void queryDeliveryToast(final Context context, int dbSrc, long messageId) {
        Cursor c = SmsMmsDbManager.query(context, ContentUris.withAppendedId(Uri.parse("content://sms"), messageId),
                new String[] {"address", "status"}, null, null, null, dbSrc);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst() && c.getInt(1) == 0) {
                final String text = context.getString(R.string.delivery_toast_body, c.getString(0));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } finally {
            c.close();
        }
    }

    /** Updates the new-message notification to the unread messages now in the store. */
    public static void updateNotifications(Context context, boolean isNew, boolean isStatusMessage, int dbSrc) {
        try {
            notifyNewMessage(context, isNew, isStatusMessage, dbSrc, null);
        } catch (RuntimeException e) {
            Loger.e(TAG, "updateNotifications failed", e);
        }
    }

    public static void refreshNotification(Context context, boolean isNew, boolean isStatusMessage, int dbSrc) {
        updateNotifications(context, isNew, isStatusMessage, dbSrc);
    }

    public static void refreshNotifications(Context context, boolean isNew, boolean isStatusMessage, int dbSrc) {
        updateNotifications(context, isNew, isStatusMessage, dbSrc);
    }

    /** Recounts the unread messages; the notification goes when none is left. */
    public static void updateUnreadIndicator(Context context, int dbSrc) {
        unreadCount = queryUnread(context, dbSrc);
        if (unreadCount == 0) {
            cancelNotification(context, NOTIFICATION_ID);
        }
    }

    public static void refreshIndicator(Context context, int dbSrc) {
        updateUnreadIndicator(context, dbSrc);
    }

    /** Removes the failed notification once the thread has no failed message left. */
    public static void cancelIfThreadRead(Context context, long threadId, int dbSrc) {
        if (count(context, Uri.parse("content://sms"), "type = 5 AND thread_id = ?", dbSrc, String.valueOf(threadId)) == 0) {
            cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
        }
        updateUnreadIndicator(context, dbSrc);
    }
}
