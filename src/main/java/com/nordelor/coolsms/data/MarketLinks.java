package com.nordelor.coolsms.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.RegionUtil;

/**
 * 
 * The links to web pages and Google Play store.
 * 
 */
public class MarketLinks {

    /**
     * Web form of the store link; the package id is taken from AppConstants.marketUrl.
     */
    public static final String googlePlayUrl = "http://play.google.com/store/apps/details?id="
            + AppConstants.marketUrl;
    /**
     * The referrer value is percent-encoded so its own & and = stay inside the single referrer
     * parameter. These dialer links differ only in utm_source.
     */
    public static String marketUrlMms = "market://details?id=com.jb.zerodialer&referrer=utm_source%3Dzerosms_mmsapp%26utm_medium%3Dhyperlink%26utm_campaign%3DZERODialer";
    public static String marketUrlMenu = "market://details?id=com.jb.zerodialer&referrer=utm_source%3Dzerosms_menu%26utm_medium%3Dhyperlink%26utm_campaign%3DZERODialer";
    public static String marketUrlContacts = "market://details?id=com.jb.zerodialer&referrer=utm_source%3Dzerosms_contacts%26utm_medium%3Dhyperlink%26utm_campaign%3DZERODialer";
    public static String zeroDialerPackage = "com.jb.zerodialer";
    public static String launcherMarketUrl = "market://details?id=com.zeroteam.zerolauncher&referrer=utm_source%3DZEROLauncher_coolsms%26utm_medium%3Dhyperlink%26utm_campaign%3DZEROLauncher";
    public static String cnBaseUrl = "http://downloads-cn.example/";
    public static String baseUrl = "http://downloads.example/";
    public static String cnSoftUrl = cnBaseUrl + "soft/gosms/";

    /**
     * Returns cnBaseUrl when RegionUtil.isChina() is true, otherwise baseUrl.
     */
    public static String getBaseUrl() {
        if (RegionUtil.isChina()) {
            return cnBaseUrl;
        } else {
            return baseUrl;
        }
    }

    /** Host the sticker screenshots are served from. */
    public static String getHostForSticker() {
        return getBaseUrl();
    }

    public static boolean openUrl(String marketUrl, Context context) {
        return openMarket(marketUrl, context);
    }

    /**
     * Try to launch Google Play store. It will show a toast if Google Play is
     * not installed.
     * 
     * @param marketUrl the market link to open
     * @param context the context used to start the activity
     * @return False if starting the activity failed for any reason other than
     *         a missing Google Play
     */
    public static boolean openMarket(String marketUrl, Context context) {
        boolean openSuccess = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // Limits the intent to the Play Store app. If Play is absent, this throws
        // ActivityNotFoundException instead of falling back to another handler.
        intent.setPackage("com.android.vending");
        // Needed when the context is not an Activity, since such contexts cannot start an activity
        // without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // A missing Play Store only shows this toast, and the method still returns true.
            Toast.makeText(context, R.string.google_market_not_found, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            openSuccess = false;
        }
        return openSuccess;
    }
}
