package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Base of the app's activities: an AppCompatActivity whose resources show the language chosen
 * in the settings. The empty hooks are for subclasses.
 */
public class LangActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        LangManager lm = LangManager.getInstance(newBase);
        super.attachBaseContext(lm != null ? lm.wrapContext(newBase) : newBase);
    }

    protected void onInitialize() {
    }

    protected void onInit() {
    }

    protected void bindCopyright() {
    }

    protected void initTopPanel() {
    }

    protected void initTitle() {
    }

    protected void updateTitle() {
    }

    protected void onSkinChanged() {
    }

    protected void applySkin() {
    }
}
