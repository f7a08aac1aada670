/*
 * Turns a NotificationOptions value into a Notification whose look comes from a RemoteViews
 * layout. build picks a layout from the notification type, the platform level and the app's target
 * SDK. It then fills in the icon, title, content and action button area. The layout goes to a
 * NotificationCompat builder with a fixed small icon, default alerts, and two broadcast
 * PendingIntents from getClickIntent and clearIntent. The same RemoteViews object becomes the
 * collapsed view and, for banners on Jelly Bean and later, the expanded view. NotificationOptions
 * is a chainable holder whose setters return itself.
 */
package com.syvato.notification.main.display;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.syvato.notification.R;

/**
 * 通知栏布局构建
 */
public class NotificationBuilder {


    /**
     * Returns null when either argument is null. It only builds the notification; the caller must
     * post it.
     */
    public static Notification build(Context context, NotificationOptions options) {
        if (context == null || options == null) {
            return null;
        }
        Notification notification;
        RemoteViews normalLayout;
        // 普通通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The banner case needs Jelly Bean and a non-null banner bitmap. If either is missing it
        // drops to the plain normal layout, which never takes the v9 variant, unlike the default
        // branch. Example: type BANNER with no bitmap on KitKat with target SDK 19 gets
        // notifisdk_notification_normal.
        switch (options.getType()) {
            case NotificationOptions.NOTIFICATION_TYPE_BANNER:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && options.getBanner() != null) {
                    // Apps targeting SDK 19 or lower, running on KitKat or later, get the _v9
                    // layouts; every other combination gets the standard ones.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context.getApplicationInfo().targetSdkVersion <= 19) {
                        normalLayout = new RemoteViews(context.getPackageName(),
                                R.layout.notifisdk_notification_banner_v9);
                    } else {
                        normalLayout = new RemoteViews(context.getPackageName(),
                                R.layout.notifisdk_notification_banner);
                    }
                    // Only the banner layouts receive the bitmap. The icon, title, content and
                    // button ids below are set on whichever layout was chosen, so each chosen
                    // layout is addressed through the same ids.
                    normalLayout.setImageViewBitmap(R.id.notification_banner_iv_banner, options.getBanner());
                    break;
                }
                normalLayout = new RemoteViews(context.getPackageName(),
                        R.layout.notifisdk_notification_normal);
                break;
            // Covers NOTIFICATION_TYPE_NORMAL and any unrecognised type value.
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context.getApplicationInfo().targetSdkVersion <= 19) {
                    normalLayout = new RemoteViews(context.getPackageName(),
                            R.layout.notifisdk_notification_normal_v9);
                } else {
                    normalLayout = new RemoteViews(context.getPackageName(),
                            R.layout.notifisdk_notification_normal);
                }
                break;
        }

        /* handle the remote view */
        // icon
        if (options.getIcon() != null) {
            // A missing icon bitmap falls back to the bundled default_notification_icon resource.
            normalLayout.setImageViewBitmap(R.id.notification_normal_iv_icon, options.getIcon());
        } else {
            normalLayout.setImageViewResource(R.id.notification_normal_iv_icon, R.mipmap.default_notification_icon);
        }
        // title
        normalLayout.setTextViewText(R.id.notification_normal_tv_title, options.getTitle());
        // content
        normalLayout.setTextViewText(R.id.notification_normal_tv_content, options.getContent());
        // button
        switch (options.getActionType()) {
            // NORMAL shows the text button only when actionText is non-empty; otherwise it hides
            // the whole container. The image button is hidden, so at most one of the two buttons
            // shows.
            case NotificationOptions.ACTION_BTN_TYPE_NORMAL:
                if (!TextUtils.isEmpty(options.getActionText())) {
                    normalLayout.setViewVisibility(R.id.notification_normal_rl_action_btn_container, View.VISIBLE);
                    normalLayout.setTextViewText(R.id.notification_normal_tv_action_btn1, options.getActionText());
                    normalLayout.setViewVisibility(R.id.notification_normal_tv_action_btn1, View.VISIBLE);
                    normalLayout.setViewVisibility(R.id.notification_normal_iv_action_btn2, View.GONE);
                } else {
                    normalLayout.setViewVisibility(R.id.notification_normal_rl_action_btn_container, View.GONE);
                }
                break;
            // GIVE_UP ignores actionText and shows only the image button.
            case NotificationOptions.ACTION_BTN_TYPE_GIVE_UP:
                normalLayout.setViewVisibility(R.id.notification_normal_rl_action_btn_container, View.VISIBLE);
                normalLayout.setViewVisibility(R.id.notification_normal_tv_action_btn1, View.GONE);
                normalLayout.setViewVisibility(R.id.notification_normal_iv_action_btn2, View.VISIBLE);
                break;
            // ACTION_BTN_TYPE_NONE and any unknown value hide the whole button container.
            default:
                normalLayout.setViewVisibility(R.id.notification_normal_rl_action_btn_container, View.GONE);
                break;
        }
        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification when it is tapped. Both tapping and dismissing fire broadcasts rather
        // than opening an activity.
        builder.setSmallIcon(R.mipmap.notification_status_bar_icon)
                .setContent(normalLayout)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(getClickIntent(context))
                .setDeleteIntent(clearIntent(context));
        // The style gets no bitmap of its own; the banner image is drawn by the layout assigned to
        // bigContentView below.
        if (options.getType() == NotificationOptions.NOTIFICATION_TYPE_BANNER && options.getBanner() != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle());
        }
        notification = builder.build();

        switch (options.getType()) {
            case NotificationOptions.NOTIFICATION_TYPE_BANNER:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && options.getBanner() != null) {
                    // This repeats the version and banner test used for the layout choice. The
                    // expanded view reuses the very same layout object as the collapsed one.
                    notification.bigContentView = normalLayout;
                }
                break;
        }
        // Assigned after build(), so the chosen layout is the collapsed view whatever the builder
        // produced.
        notification.contentView = normalLayout;
        return notification;
    }


    /**
     * Broadcast fired when the notification is tapped. FLAG_UPDATE_CURRENT reuses an existing
     * PendingIntent with the same action and request code and updates it, instead of creating
     * another.
     */
    public static PendingIntent getClickIntent(Context context) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setAction("com.syvato.notification.action.HANDLE_NOTIFICATION_CLICK");
        return PendingIntent.getBroadcast(context, 767, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same shape as getClickIntent, with its own action and request code; it fires when the
     * notification is dismissed.
     */
    public static PendingIntent clearIntent(Context context) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setAction("com.syvato.notification.action.HANDLE_NOTIFICATION_CLEAR");
        return PendingIntent.getBroadcast(context, 768, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Settings read by build. Type starts as NORMAL and action type as NONE, and each setter
     * returns this so calls can be chained.
     */
    public static class NotificationOptions {

        public static final int NOTIFICATION_TYPE_NORMAL = 1;
        /**
         * BANNER only changes the layout when a banner bitmap is also set.
         */
        public static final int NOTIFICATION_TYPE_BANNER = 2;

        public static final int ACTION_BTN_TYPE_NONE = 0; // 没有action button
        public static final int ACTION_BTN_TYPE_NORMAL = 1;
        public static final int ACTION_BTN_TYPE_GIVE_UP = 2;

        private int type = NOTIFICATION_TYPE_NORMAL;
        private Bitmap icon;
        private String title;
        private String content;
        private String extraText;
        private int actionType = ACTION_BTN_TYPE_NONE;
        private String actionText;
        private Bitmap banner;
        private String ticker;

        public int getType() {
            return type;
        }

        public NotificationOptions setType(int type) {
            this.type = type;
            return this;
        }

        public int getActionType() {
            return actionType;
        }

        public NotificationOptions setActionType(int actionType) {
            this.actionType = actionType;
            return this;
        }

        public String getTicker() {
            return ticker;
        }

        public NotificationOptions setTicker(String ticker) {
            this.ticker = ticker;
            return this;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public NotificationOptions setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public NotificationOptions setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getContent() {
            return content;
        }

        public NotificationOptions setContent(String content) {
            this.content = content;
            return this;
        }

        public String getActionText() {
            return actionText;
        }

        public NotificationOptions setActionText(String actionText) {
            this.actionText = actionText;
            return this;
        }

        public Bitmap getBanner() {
            return banner;
        }

        public NotificationOptions setBanner(Bitmap banner) {
            this.banner = banner;
            return this;
        }

        public String getExtraText() {
            return extraText;
        }

        public NotificationOptions setExtraText(String extraText) {
            this.extraText = extraText;
            return this;
        }
    }
}
