/*
 * Shows push messages whose display type is "1" as system notifications and cancels them on
 * withdrawal. Message type "1" gets a standard notification; types "2" and "3" need a banner image
 * file path in the remark, so without one the image is fetched first and BannerDownloadCallback
 * dispatches the message again, after which type "2" uses the image as the large icon and type "3"
 * fills a custom banner layout. Notification ids come from the message id by the same formula
 * cancelById applies to the withdraw id.
 */
package com.nordelor.coolsms.wecloudpush.handler;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.wecloudpush.NotificationActions;
import com.nordelor.coolsms.wecloudpush.PushMessage;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;
import com.nordelor.coolsms.wecloudpush.WeCloudMessageClick;
import com.nordelor.coolsms.wecloudpush.WeCloudMessageClose;

/**
 * Notification message handler (type "1"), shows a notification or custom banner for a push message. Part of the
 * handler chain.
 * 
 */
class NotificationHandler extends PushHandler {

    public NotificationHandler() {
        super();

        // Compared with the display type in handleByType and with the withdraw type in
        // handleByAction.
        this.key = "1";
    }

    @Override
    protected void processType(Context context, PushMessage messageBO) {

        // show notification
        if ("1".equals(messageBO.getType())) {

            // notification

            showNotification(context, messageBO);

        } else if ("2".equals(messageBO.getType())
                || "3".equals(messageBO.getType())) {
            // custom

            if (messageBO.getRemark() == null) {
                // download the banner first; the callback dispatches the message again
                PushMessageParser.prefetchImage(messageBO, new BannerDownloadCallback());

            } else {
                if ("2".equals(messageBO.getType())) {
                    showNotification(context, messageBO);

                } else {
                    showCustomNotification(context, messageBO);
                }
            }
        }
    }

    /**
     * Maps the three warm flags onto the builder: the first turns on an LED of this colour
     * blinking 1000 ms on and 2000 ms off, and the second and third add default sound and
     * vibration.
     */
    private static void applyOptions(NotificationCompat.Builder builder, PushMessage messageBO) {
        if (messageBO.isWarmType1()) {
            // Apply LED
            builder.setLights(0xFF00BB00, 1000, 2000);
        }

        int defaults = 0;
        if (messageBO.isWarmType2()) {
            // Apply Sound
            defaults = defaults | Notification.DEFAULT_SOUND;
        }

        if (messageBO.isWarmType3()) {
            // Apply Vibrate
            defaults = defaults | Notification.DEFAULT_VIBRATE;
        }
        // setDefaults replaces any earlier defaults, so the flags are OR-ed first; sound plus
        // vibrate gives DEFAULT_SOUND | DEFAULT_VIBRATE, and no flags gives 0.
        builder.setDefaults(defaults);
    }

    @SuppressLint("NewApi")
    private static void showNotification(Context context, PushMessage messageBO) {
        if (messageBO == null) {
            return;
        }

        // report

        PushMessageParser.recordEvent(String.valueOf(messageBO.getMessageId()), "show", "1", messageBO.getDType(), messageBO.getActionType());

        // onclick pending intent
        Intent on = new Intent(context, WeCloudMessageClick.class);
        on.putExtra("messageBO", messageBO);

        // The remainder keeps the id in int range before the offset of 4096; for example, message
        // id 7 gives 4103, used both as the notification id and as the PendingIntent request code.
        int notifyId = (int) (messageBO.getMessageId() % Integer.MAX_VALUE) + 4096;

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // re-shown message carries its newest data.
        PendingIntent onclick = PendingIntent
                .getBroadcast(context, notifyId, on, PendingIntent.FLAG_UPDATE_CURRENT);

        // press delete pending intent
        Intent nd = new Intent(context, WeCloudMessageClose.class);
        nd.putExtra("messageBO", messageBO);
        // Sharing the request code with the click intent is fine because the target receivers
        // differ, so the two intents do not match each other.
        PendingIntent press_delete = PendingIntent.getBroadcast(context, notifyId, nd,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationActions.getChannelId(context));

		if ("1".equals(messageBO.getType())) {
			builder.setSmallIcon(NotificationActions.getDefaultIcon());

        } else {
            // The remark holds the banner image file path; decodeFile returns null when the file
            // cannot be decoded.
            Bitmap bm = BitmapFactory.decodeFile(messageBO.getRemark());
            builder.setLargeIcon(bm);
            builder.setSmallIcon(NotificationActions.getUnreadTotal());
        }

        // Dismissing the notification sends the message to the close receiver.
        builder.setDeleteIntent(press_delete);

        // Auto-cancel removes the notification once its content intent is tapped.
        builder.setSmallIcon(MessagingNotification.getNotificationIcon()).setContentIntent(onclick)
                .setContentTitle(messageBO.getTitle()).setContentText(messageBO.getContent())
                .setWhen(System.currentTimeMillis()).setAutoCancel(true);

        applyOptions(builder, messageBO);

        Notification n = builder.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id replaces the existing notification for that message
        // rather than adding a second one.
        nm.notify(notifyId, n);
    }

    @SuppressLint("NewApi")
    private static void showCustomNotification(Context context, PushMessage messageBO) {
        // Same reporting, intents and id scheme as showNotification, but the body is a RemoteViews
        // layout holding only the banner image.
        if (messageBO == null) {
            return;
        }

        // report
        PushMessageParser.recordEvent(String.valueOf(messageBO.getMessageId()), "show", "1", messageBO.getDType(), messageBO.getActionType());

        // onclick pending intent
        Intent on = new Intent(context, WeCloudMessageClick.class);
        on.putExtra("messageBO", messageBO);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.wecloud_push_custom_banner);
        int notifyId = (int) (messageBO.getMessageId() % Integer.MAX_VALUE) + 4096;
        PendingIntent onclick = PendingIntent.getBroadcast(context, notifyId, on,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // press delete pending intent
        Intent nd = new Intent(context, WeCloudMessageClose.class);
        nd.putExtra("messageBO", messageBO);
        PendingIntent press_delete = PendingIntent.getBroadcast(context, notifyId, nd,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // custom layout
        contentView.setImageViewBitmap(R.id.wecloud_custom_banner, BitmapFactory.decodeFile(messageBO.getRemark()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationActions.getChannelId(context));

        builder.setContent(contentView).setContentIntent(onclick).setWhen(System.currentTimeMillis())
                .setTicker(messageBO.getTitle()).setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false).setAutoCancel(true)
                .setSmallIcon(NotificationActions.getDefaultIcon()).setDeleteIntent(press_delete);

        applyOptions(builder, messageBO);

        Notification n = builder.build();

        n.contentView = contentView;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(notifyId, n);

    }

    /**
     * On withdrawal, the withdraw id is taken as the id of the message whose notification is
     * cancelled.
     */
    @Override
    protected void processAction(Context context, PushMessage messageBO) {

        // cancel notification
        cancelById(context, messageBO.getWithdrawId());
    }

    private static void cancelById(Context context, long notifyId) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Same formula as in showNotification, so withdraw id 7 cancels notification 4103;
            // cancelling an id with no notification does nothing.
            int id = (int) (notifyId % Integer.MAX_VALUE) + 4096;
            nm.cancel(id);

        } catch (Exception e) {
            // Failures are printed and swallowed, so they do not reach the chain's caller.
            e.printStackTrace();
        }
    }

}
