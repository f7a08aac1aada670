/*
 * Holds static ad switches and a startup hook that passes three slot ids to the slot methods, each
 * with size 1 and non-native display. The three slot methods have empty bodies, so initAds only
 * makes the calls. isEnabled answers true whatever the enabled field holds.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdConfig {

    public static void initAds(Context context) {
        loadAdSlot(context, 217, 1, false);
        fetchAdSlot(context, 220, 1, false);
        requestAdSlot(context, 221, 1, false);
    }

    /**
     * Builds a local list of two ids that is neither returned nor stored.
     */
    public static void buildAdIdList(Context context) {
        List<Integer> idList = new ArrayList<>();

        idList.add(2602);
        idList.add(2606);
    }

    public static boolean enabled = false;
    public static boolean nativeEnabled = false;
    public static boolean rewardEnabled = false;
    public static String channelId = "1";
    static boolean debugMode = false;
    static boolean testMode = false;

    public static boolean isEnabled() {
        return true;
    }

    public static void loadAdSlot(Context context, int id, int size, boolean nativeDisplay) {
    }

    public static void fetchAdSlot(Context context, int id, int size, boolean nativeDisplay) {
    }

    public static void requestAdSlot(Context context, int id, int size, boolean nativeDisplay) {
    }
}
