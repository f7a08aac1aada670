package com.nordelor.coolsms.main;

import com.nordelor.coolsms.app.AppComponent;
import com.nordelor.coolsms.ui.mainscreen.ConversationListFragment;

/**
 * The launcher activity: the main screen with the conversation list. All of its work is in
 * MainFragmentActivity; this class gives the fragment its callback and receives the
 * application component.
 */
public class MainActivity extends MainFragmentActivity {

    /** Handed by the fragment to its ConversationListEngine. */
    public ConversationListFragment.ScreenCallback functionHandler = new ConversationListFragment.ScreenCallback() {
    };

    private AppComponent appComponent;

    @Override
    protected void inject(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
