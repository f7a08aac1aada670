/*
 * Declares what a contacts page hosted by SmsContactsView must handle: search text, showing and
 * dismissing, mode changes, back presses, the selection listener, arguments, skin reloading, and
 * the start, stop, destroy and activity-result callbacks.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public interface ContactsPage {
    void uploadShow();

    void stopShow();

    void onSearch(String search);

    void onShow();

    void onDismiss();

    void setMode(int mode);

    View getView();

    void openOrCloseOptionMenu();

    boolean processBackPressed();

    void setOnContactsSelectedListener(ContactSelectionListener l);

    void setArguments(Bundle args);

    void onDestroy();

    void loadSkin(boolean reset);

    void onStart();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
