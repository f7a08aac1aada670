/*
 * Base for one main-screen controller that an Activity drives through lifecycle-style hooks. The
 * constructor stores the activity, callback and screen type, and fetches the layout inflater, the
 * default SharedPreferences and the ThemeManager singleton for subclasses to use. Every hook is
 * empty or returns a neutral value, except onStopScreen, which releases the children's drawing
 * cache held by rootView.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.nordelor.coolsms.ui.drawingcache.DrawingCacheHost;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public abstract class BaseMainScreen {

    protected Activity activity;
    protected ConversationListFragment.ScreenCallback callback;
    protected ThemeManager skinManager;
    protected SharedPreferences preferences;
    protected LayoutInflater inflater;
    protected int screenType;
    /**
     * Set by subclasses; when non-null it must implement DrawingCacheHost, because
     * destroyDrawingCache casts it.
     */
    protected View rootView;

    protected void onCreateScreen() {}

    protected void onStartScreen() {}

    protected void onResumeScreen() {
    }

    protected void onNewIntent(Intent intent) {}

    protected void onPauseScreen() {
    }

    protected void changeSkin(String skinName) {}

    protected void onStopScreen() {
        // Runs on every stop, so a subclass that overrides this must call super or the drawing
        // cache stays attached.
        destroyDrawingCache();
    }

    protected void destroyDrawingCache() {
        // A null rootView makes this a no-op; a rootView that is not a DrawingCacheHost throws
        // ClassCastException.
        if (rootView != null) {
            ((DrawingCacheHost) rootView).destroyChildrenDrawingCache();
        }
    }

    protected void onDestroyScreen() {}

    protected void onBeforeBack() {}

    protected void onBeforeSync() {}

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // False tells the caller that the key was not consumed.
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    protected boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    protected void onConfigurationChanged(Configuration newConfig) {}

    protected Dialog createDialog(int id) {
        // Null means this screen builds no dialog for the given id.
        return null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    protected void onRestartScreen() {}

    protected void onPostStop() {}

    public BaseMainScreen(Activity activity, ConversationListFragment.ScreenCallback callback, int screenType) {
        this.activity = activity;
        this.callback = callback;
        this.screenType = screenType;
        inflater = (LayoutInflater) this.activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        skinManager = ThemeManager.getInstance();
    }
}
