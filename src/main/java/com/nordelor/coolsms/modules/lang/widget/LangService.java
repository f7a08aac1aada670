package com.nordelor.coolsms.modules.lang.widget;

import android.app.Service;
import android.content.Context;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Service base whose resources show the language chosen in the settings (notification texts).
 */
public abstract class LangService extends Service {

    @Override
    protected void attachBaseContext(Context newBase) {
        LangManager lm = LangManager.getInstance(newBase);
        super.attachBaseContext(lm != null ? lm.wrapContext(newBase) : newBase);
    }
}
