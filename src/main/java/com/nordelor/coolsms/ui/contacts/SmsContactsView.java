/*
 * Hosts one contacts page inside a FrameLayout and forwards page callbacks to whichever page is
 * current; the shown code only ever makes that the ContactsList created in gotoContactsTab.
 * Settings that can arrive before that page exists (mode, selection listener, arguments, skin
 * flag, shown state and upload visibility) are stored in fields. They are replayed onto the page
 * when it is created or switched to. setArguments with a non-null bundle calls gotoContactsTab.
 */
package com.nordelor.coolsms.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordelor.coolsms.R;

public class SmsContactsView extends LinearLayout implements ContactsPage {

    private ContactsView contactsView;
    private Activity mActivity;
    private ContactsPage previousTab;
    private ContactsPage currentTab;
    private int mode = 0;
    private FrameLayout container;
    private ContactsList contactsList;
    /**
     * Tracks onShow/onDismiss so that a page switched to while visible also gets onShow.
     */
    private boolean shown;
    /**
     * Tracks uploadShow/stopShow so that a newly shown page also gets uploadShow.
     */
    private boolean uploadVisible;
    private Bundle arguments;
    private ContactSelectionListener contactsSelectedListener;
    private boolean skinEnabled;

    public SmsContactsView(Context context, ContactsView contactsView) {
        super(context);
        // The context must be an Activity; any other Context fails this cast.
        this.mActivity = (Activity) context;
        this.contactsView = contactsView;
        initView();
    }

    public void hideSoftInput() {
        this.contactsView.hideSoftInput();
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(mActivity).inflate(R.layout.sms_contacts_view, this,
                true);
        container = (FrameLayout) this.findViewById(R.id.content);
    }

    @Override
    public void onSearch(String text) {
        if (currentTab != null) {
            currentTab.onSearch(text);
        }
    }

    public void backFromSearch() {
        currentTab = previousTab;
        showView(currentTab.getView());
        currentTab.onShow();
    }

    /**
     * ContactsList is created once and reused, while the listener and arguments are reapplied on
     * every call. With lazyInit true, the stored mode is not passed to the page.
     */
    public void gotoContactsTab(boolean lazyInit) {
        if (contactsList == null) {
            contactsList = new ContactsList(getContext(), this);
            contactsList.loadSkin(skinEnabled);
        }
        contactsList.setOnContactsSelectedListener(contactsSelectedListener);
        contactsList.setArguments(arguments);
        if (!lazyInit) {
            contactsList.setMode(mode);
        }
        currentTab = contactsList;
        showView(currentTab.getView());
        if (shown){
            currentTab.onShow();
        }
        if (uploadVisible && currentTab != null) {
            currentTab.uploadShow();
        }
    }

    /**
     * Replaces whatever the container holds with the given view, filling it. Any exception from
     * removing or adding is ignored, leaving the container as it stood at that point.
     */
    private void showView(View view) {
        try {
            container.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            container.addView(view, params);
        } catch (Exception e) {

        }
    }

    @Override
    public void onShow() {
        shown = true;
        if ( currentTab != null) {
            currentTab.onShow();
        }
        if ( mode == 0) {
        }
    }

    @Override
    public void onDismiss() {
        shown = false;
        if (currentTab != null) {
            currentTab.onDismiss();
        }
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
        if (currentTab != null) {
            currentTab.setMode(mode);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void openOrCloseOptionMenu() {
        if (currentTab != null) {
            currentTab.openOrCloseOptionMenu();
        }
    }

    /**
     * Back presses are handled only while ContactsList is the current page; otherwise false lets
     * the caller handle them.
     */
    @Override
    public boolean processBackPressed() {
        if (currentTab == contactsList) {
            return contactsList.processBackPressed();
        }
        return false;
    }

    @Override
    public void setOnContactsSelectedListener(ContactSelectionListener l) {
        contactsSelectedListener = l;
        if (currentTab != null) {
            currentTab.setOnContactsSelectedListener(contactsSelectedListener);
        }
    }

    /**
     * A null bundle is ignored. The lazy_load_data flag, false when absent, decides whether
     * gotoContactsTab pushes the stored mode.
     */
    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            arguments = args;
            if (currentTab != null) {
                currentTab.setArguments(arguments);
            }
            boolean lazyInit = args.getBoolean("lazy_load_data", false);
            gotoContactsTab(lazyInit);
        }

    }

    /**
     * Only the ContactsList is destroyed, whether or not it is the current page.
     */
    @Override
    public void onDestroy() {
        if (contactsList != null) {
            contactsList.onDestroy();
        }
    }

    @Override
    public void loadSkin(boolean reset) {
        // Stored so that a ContactsList created later loads with the same flag.
        skinEnabled = reset;
        if (contactsList != null) {
            contactsList.loadSkin(skinEnabled);
        }
    }

    @Override
    public void stopShow() {
        uploadVisible = false;
        if (currentTab != null) {
            currentTab.stopShow();
        }
    }

    @Override
    public void uploadShow() {
        uploadVisible = true;
        if (currentTab != null) {
            currentTab.uploadShow();
        }
    }

    @Override
    public void onStart() {
        if (currentTab != null) {
            currentTab.onStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentTab != null) {
            currentTab.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        if (currentTab != null) {
            currentTab.onStop();
        }
    }

    public void clearResources(){
        if (contactsList != null) {
            contactsList.clearResources();
        }
    }
}
