/*
 * Fragment that hands each lifecycle and input event to a ConversationListEngine, which owns the
 * list's view and state. The engine is built lazily from the MainActivity and its functionHandler
 * in onCreate or createView, and onCreateView returns the engine's container view.
 * engineJustCreated separates the first start after the engine is built from later restarts, so
 * onRestartScreen fires only on a return to the screen. onStart, onResume, onPause, onStop,
 * onDestroy, the key handlers, onContextItemSelected and releaseEngine use the engine without a
 * null check and need it to exist already.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.util.Loger;

public class ConversationListFragment extends Fragment {

    /**
     * Has no members; BaseMainScreen keeps an instance of it as its callback.
     */
    public interface ScreenCallback {

    }

    /**
     * Set through setMainActivity; if it is still null at onCreate, it falls back to the host
     * activity.
     */
    private MainActivity mainActivity;

    /**
     * True from the moment an engine is built until the next onStart reads and clears it.
     */
    private boolean engineJustCreated;

    /**
     * Public and assignable from outside; if it is already set when onCreate runs,
     * engineJustCreated stays false, so the first onStart also calls onRestartScreen.
     */
    public ConversationListEngine engine;

    public static ConversationListFragment newInstance() {
        return new ConversationListFragment();
    }

    /**
     * @param activity the Activity this fragment attached to.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onCreate()");

        if (engine == null) {
            if (mainActivity == null) {
                // Throws ClassCastException if the hosting activity is not a MainActivity.
                mainActivity = (MainActivity) getActivity();
            }
            engine = new ConversationListEngine(mainActivity,
                    mainActivity.functionHandler);
            engineJustCreated = true;
        }
        // Runs on every onCreate, for a reused engine as well as a new one.
        engine.onCreateScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView();
    }

    View createView() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onCreateView()");

        // There is no getActivity fallback here, so mainActivity must already be set if the engine
        // is still null.
        if (engine == null) {
            engine = new ConversationListEngine(mainActivity,
                    mainActivity.functionHandler);
            engineJustCreated = true;
        }
        return engine.getContainerView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onStart()");

        // Trace: onCreate builds the engine and sets the flag, so the first onStart skips the
        // restart and clears the flag; after onStop, the next onStart sees false and calls
        // onRestartScreen before onStartScreen.
        if (!engineJustCreated) {
            engine.onRestartScreen();
        }
        engineJustCreated = false;

        engine.onStartScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onResume()");

        engine.onResumeScreen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onActivityResult()");

        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onContextItemSelected()");

        // The engine's result is dropped; returning false lets the selection reach other handlers.
        engine.onContextItemSelected(item);
        return false;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onKeyDown()");

        return engine.onKeyDown(keyCode, keyEvent);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onKeyUp()");

        return engine.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Create dialogs from fragment
     */
    public Dialog createDialog(int id) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onCreateDialog()");

        return engine != null ? engine.createDialog(id) : null;
    }

    public void processBeforeBackSync() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment processBeforeBackSyn()");

        if (engine != null) {
            engine.onBeforeBack();
        }
    }

    @Override
    public void onPause() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onPause()");

        // The engine pauses before the framework's own pause work.
        engine.onPauseScreen();
        super.onPause();
    }

    @Override
    public void onStop() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onStop()");

        // onStopScreen releases the drawing cache before onPostStop runs, and both run before
        // super.onStop.
        engine.onStopScreen();
        engine.onPostStop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onConfigurationChanged()");

        if (engine != null) {
            engine.onConfigurationChanged(newConfig);
        }
    }

    public void changeSkin(String skinName) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment changeSkin()");

        if (engine != null) {
            engine.changeSkin(skinName);
        }
    }

    public void handleNewIntent(Intent newIntent) {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onNewIntent()");

        if (engine != null) {
            engine.onNewIntent(newIntent);
        }
    }

    @Override
    public void onDestroy() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment onDestroy()");

        // Runs before super.onDestroy, so the engine is torn down even if the framework call
        // throws.
        engine.onDestroyScreen();

        try {
            super.onDestroy();
        } catch (Exception e) {
            // exceptions from super.onDestroy() are ignored
        }
    }

    public void processBeforeInSync() {
        if(Loger.isD()) Loger.i("ConversationListV4Fragm", "ConversationListFragment processBeforeInSyn()");

        if (engine != null) {
            engine.onBeforeSync();
        }
    }

    /**
     * Only hides the engine's ad; the engine reference is kept and the fragment stays usable.
     */
    public void releaseEngine() {
        engine.hideAd();
    }
}
