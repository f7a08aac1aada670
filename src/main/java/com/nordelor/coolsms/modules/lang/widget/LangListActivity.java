package com.nordelor.coolsms.modules.lang.widget;

import android.app.ListActivity;
import android.content.Context;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Base of the app's list screens: a ListActivity whose resources show the language chosen in
 * the settings. The empty hooks are for subclasses.
 */
public class LangListActivity extends ListActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        LangManager lm = LangManager.getInstance(newBase);
        super.attachBaseContext(lm != null ? lm.wrapContext(newBase) : newBase);
    }

    protected void initTitle() {
    }

    protected void updateTitle() {
    }

    protected void setupListView() {
    }
}
