/*
 * Stand-in for the commerce SDK's MopubConfigManager (outside code: ads, not rebuilt): no ad
 * module is configured.
 */
package com.evrotia.commerce.mopub.params;

import android.content.Context;

public class MopubConfigManager {

    private static MopubConfigManager sInstance;
    private String mModuleId = "";

    public static synchronized MopubConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MopubConfigManager();
        }
        return sInstance;
    }

    public String getModuleId() {
        return mModuleId;
    }
}
