/*
 * Full-screen host for a ContactsView. It builds the view's arguments from the launching intent,
 * or from default values when the intent has no extras, and chooses its mode from those arguments.
 * return_numbers selects mode 2, otherwise vcard_type 0 selects mode 1 and any other value selects
 * mode 3, and view_mode true replaces whichever was chosen with mode 0. Back, menu, start, stop,
 * destroy and activity results are passed on to the view.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.wecloudpush.PushMessageParser;

public class ContactsListActivity extends BasicSkinActivity {

    private View contentView;

    private ContactsView contactsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        hardwareAcceleratedByWindow();
    }

    private void initContentView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(
                R.layout.contact_list_activity, null);
        setContentView(contentView);

        contactsView = (ContactsView) contentView
                .findViewById(R.id.contacts_container_view_new);
        contactsView.setAsView(false);

        Bundle extra = getIntent().getExtras();
        Bundle bundle;
        if (extra != null) {
            bundle = new Bundle(extra);
        } else {
            bundle = new Bundle();
            bundle.putBoolean("disable_groups_chat_list", true);
            bundle.putBoolean("disable_im_search_list", true);
            bundle.putBoolean("hide_goto_or_back", false);
            // The bundle is new at this point, so getBoolean returns its default and single-select
            // mode is always true here.
            bundle.putBoolean("single_select_mode", bundle.getBoolean("single_select_mode", true));
            bundle.putBoolean("view_mode", false);
        }
        contactsView.setArguments(bundle);

        boolean isReturnNumber = bundle.getBoolean(
                "return_numbers", false);
        boolean isBrowserMode = bundle.getBoolean(
                "view_mode", false);

        if (isReturnNumber) {
            contactsView.setMode(2);
        } else {
            int vcardType = bundle.getInt("vcard_type", 0);
            if (vcardType == 0) {
                contactsView.setMode(1);
            } else {
                contactsView.setMode(3);
            }
        }
        // Runs after the choice above, so browse mode overrides both return_numbers and
        // vcard_type.
        if (isBrowserMode) {
            contactsView.setMode(0);
        }
        contactsView.setmRequestFromGoWidget(false);
        loadContactsSkin();
    }
    private void loadContactsSkin() {
        contactsView.loadSkin();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity's own back handling still runs, and the result is set to RESULT_CANCELED
        // before returning. The return value is the opposite of what processBackPressed reports.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean result = contactsView.processBackPressed();
            super.onKeyDown(keyCode, event);
            setResult(RESULT_CANCELED);
            return !result;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            contactsView.openOrCloseOptionMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (contactsView != null) {
            contactsView.onShow();
        }
        // Shows any pending push dialog each time the activity starts, using channel key "2".
        PushMessageParser.showPushDialog(this, "2");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (contactsView != null) {
            contactsView.onDismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contactsView != null) {
            contactsView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contactsView != null) {
            contactsView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
