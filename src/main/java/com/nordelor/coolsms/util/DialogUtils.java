package com.nordelor.coolsms.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nordelor.coolsms.AppConstants;

/**
 * Intents that open the app's store page and the dialog of a push message.
 */
public class DialogUtils {

    /** Action of the screen that shows a push message as a dialog. */
    public static final String ACTION_SHOW_PUSH_DIALOG = AppConstants.actionPrefix + ".SHOW_PUSH_DIALOG";

    /** Opens the app's page in the store app, or in the browser when there is none. */
    public static void openMarketPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException e2) {
                Loger.w("DialogUtils", "no store and no browser");
            }
        }
    }

    /** Asks the app's push dialog screen to show the message. */
    public static void showDialog(Context context, String messageId, boolean showAd) {
        Intent intent = new Intent(ACTION_SHOW_PUSH_DIALOG);
        intent.setPackage(context.getPackageName());
        intent.putExtra("messageId", messageId);
        intent.putExtra("showAd", showAd);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Loger.w("DialogUtils", "no push dialog screen");
        }
    }
}
