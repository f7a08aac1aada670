package com.nordelor.coolsms.modules.lang.core;

import android.content.res.Resources;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Gives the application's resources in the language chosen in the settings.
 */
public class LangResourceHelper {

    /** The resources of the chosen language, or the given ones before LangManager.init or when they already show it. */
    public static Resources wrap(Resources original) {
        LangManager lm = LangManager.getInstance(null);
        if (lm == null) {
            return original;
        }
        Resources res = lm.getResources();
        return res != null ? res : original;
    }
}
