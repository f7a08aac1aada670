/*
 * Records which install channel an install was attributed to and reads it back. It keeps the
 * channel in app preferences and passes it to the notification and charge-locker SDKs. A lookup
 * tries a text file under the external storage directory first, then the stored preference, then
 * the app uid string, so a value in that file overrides anything saved here. saveInstallChannel
 * compares the new channel with the one resolved before the save. For a non-ad install, a first
 * channel or a changed one makes it rebuild the ad configuration on the shared ThreadPoolHelper
 * pool.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.syvato.notification.sdk.NotificationSdk;
import com.evrotia.commerce.dyload.pl.chargelocker.CLProductType;
import com.evrotia.commerce.dyload.pl.chargelocker.ChargeLockerAPI;
import com.evrotia.commerce.utils.FileUtils;

public class BuyChannelUtil {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
     */
    private static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Integer division drops partial days, and 0 is raised to 1. So 10 hours gives 1, 36 hours
     * also gives 1, and 60 hours gives 2. A first-run time later than the current clock gives a
     * negative value, which is returned unchanged.
     */
    public static int getDaysSinceFirstRun() {
        long firstRunTime = MmsApp.getMmsApp().getFirstRunTime();
        int days = (int) ((System.currentTimeMillis() - firstRunTime) / ONE_DAY_MILLIS);
        if (0 == days) {
            days = 1;
        }
        return days;
    }

    public static void saveInstallChannel(final String channel, final Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        // The previous channel is looked up before the new one is stored, so it can be compared
        // below. Later lookups see the new one, unless the external buychannel file holds a value.
        String previousChannel = getAppsFlyerInstallChannel(context);
        customPreference.putString("pref_key_install_from_appsflyer", channel);
        customPreference.commit(context);

        try{
            // Only users without the yearly subscription have the channel passed to the
            // notification SDK, but the charge-locker SDK always gets it. Exceptions from either
            // call are logged and dropped, so the preference written above stays saved.
            if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
                NotificationSdk.setBuyChannel(context, channel);
            }
            ChargeLockerAPI.setBuychannel(context, CLProductType.CoolSms, channel);
        }catch(Exception e){
            Log.e("error", "saveAppsFlyerInstallFrom error");
        }

        // isAdsChannel resolves the channel after the new value has been committed, so the new
        // channel decides whether an ad rebuild happens.
        if (!isAdsChannel() && !TextUtils.isEmpty(channel)) {
            String installChannel = previousChannel;
            // The first branch covers an install whose earlier lookup found nothing and whose
            // check-from-buychannel flag is still unset. The else branch runs only when the
            // previous channel differs from the new one, so saving the same channel twice
            // schedules nothing.
            if (TextUtils.isEmpty(installChannel) && !BuyChannelUtil.isCheckFromBuychannel(context)) {
                ThreadPoolHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ads are initialised before the ad id list is built, and both happen on a
                        // pool thread rather than on the caller's thread.
                        AdConfig.initAds(context);
                        AdConfig.buildAdIdList(context);
                        if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
                            NotificationSdk.setBuyChannel(context, channel);
                        }
                    }
                });
            } else if (!installChannel.equals(channel)) {
                ThreadPoolHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        AdConfig.initAds(context);
                        AdConfig.buildAdIdList(context);
                        if (!SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly")){
                            NotificationSdk.setBuyChannel(context, channel);
                        }
                    }
                });
            }
        }

    }

    /**
     * The channel comes from the external buychannel file when it can be read. Only a null read
     * falls back to the preference, so a file value hides any channel later saved by
     * saveInstallChannel.
     */
    public static String getAppsFlyerInstallChannel(Context context) {
        String channel = readBuychannelFile();
        if (channel == null) {
            channel = CustomPreference.getInstance(context).getString("pref_key_install_from_appsflyer", null);
        }
        return channel;
    }

    public static boolean isBuychannelCheckFailed(Context context) {
        return CustomPreference.getInstance(context).getBoolean("pref_key_check_buychannel_faild", false);
    }

    /**
     * This flag and the other two below are one-way: each setter stores only true and commits it
     * at once, and nothing in this class clears them.
     */
    public static void setBuychannelCheckFailed(Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        customPreference.putBoolean("pref_key_check_buychannel_faild", true);
        customPreference.commit(context);
    }

    public static boolean isCheckFromBuychannel(Context context) {
        return CustomPreference.getInstance(context).getBoolean("pref_key_check_from_buychannel", false);
    }

    public static void setCheckFromBuychannel(Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        customPreference.putBoolean("pref_key_check_from_buychannel", true);
        customPreference.commit(context);
    }

    public static boolean isInstallFromBuychannel(Context context) {
        return CustomPreference.getInstance(context).getBoolean("pref_key_install_from_buychannel", false);
    }

    public static void setInstallFromBuychannel(Context context) {
        CustomPreference customPreference = CustomPreference.getInstance(context);
        customPreference.putBoolean("pref_key_install_from_buychannel", true);
        customPreference.commit(context);
    }

    /**
     * channel starts as null, so the file-then-preference lookup always runs. The uid string is
     * returned only when both of those give null.
     */
    public static String getInstallChannel(Context context) {
        String channel = null;

        if (channel == null) {
            channel = getAppsFlyerInstallChannel(context);
        }

        if (channel == null) {
            channel = AppConfig.getUidString();
        }
        return channel;
    }

    /**
     * Any Throwable, such as a missing file or storage that cannot be read, yields null, which
     * lets callers fall back to the preference.
     */
    private static String readBuychannelFile() {
        String channel = null;
        try {
            channel = FileUtils.readFileToString(
                    Environment.getExternalStorageDirectory() + "/COOLSMS/buychannel.txt");
        } catch (Throwable e) {
        }
        return channel;
    }

    /**
     * Exact, case-sensitive comparisons, so "AdWords_gdn" and "adwords" are separate names and
     * "Adwords" matches neither. The stored install-from-buychannel flag alone is enough to mark
     * an ad channel.
     */
    public static boolean isAdsChannel() {
        String installChannel = getInstallChannel(MmsApp.getMmsApp());
        boolean isAdChannel = "fb".equals(installChannel) || "adwords".equals(installChannel)
                || "twitter".equals(installChannel)
                || "AdWords_gdn".equals(installChannel)
                || isInstallFromBuychannel(MmsApp.getMmsApp());
        return isAdChannel;
    }

}
