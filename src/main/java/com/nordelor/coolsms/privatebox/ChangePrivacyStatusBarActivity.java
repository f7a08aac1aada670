/*
 * Shows a SetPrivacyNotificationView inside the content FrameLayout, with only confirm and cancel
 * enabled through its option bundle. Prev, next and cancel each finish with RESULT_CANCELED, and
 * confirm does nothing here. storeTitle and storeContent save the hidden notification title and
 * content in the default SharedPreferences, each under its own key.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicActivity;

public class ChangePrivacyStatusBarActivity extends BasicActivity implements PrivateBoxActionListener {
    private Activity activity;
    private FrameLayout contentFrame;
    private SetPrivacyNotificationView privacyNotificationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the Context for the view and for the preference writes in
        // storeTitle and storeContent.
        activity = this;
        initViews();
        initTopPanel();
    }

    private void initViews() {
        setContentView(R.layout.change_privacy_status_activity);
        contentFrame = (FrameLayout) findViewById(R.id.content);
        privacyNotificationView = createPrivacyNotificationView();
        contentFrame.addView(privacyNotificationView);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    private SetPrivacyNotificationView createPrivacyNotificationView() {
        // The view reads these flags to decide its buttons: confirm and cancel are visible, next
        // and prev are not.
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_confirm", true);
        bundle.putBoolean("show_cancel", true);
        bundle.putBoolean("show_next", false);
        bundle.putBoolean("show_prev", false);
        SetPrivacyNotificationView view = new SetPrivacyNotificationView(activity,
                bundle);
        return view;
    }

    public void onPrev(View view, Intent intent) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNext(View view, Intent intent) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfirm(View view, Intent intent) {
    }

    public void onCancel(View view, Intent intent) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * commit() writes synchronously before returning. Under the SharedPreferences editor contract,
     * a null title removes the key instead of storing an empty value.
     */
    public void storeTitle(String title) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putString("pref_key_private_box_hidden_title", title)
                .commit();
    }

    /**
     * Same pattern as storeTitle, but it uses the content key, so the title and content can be set
     * on their own.
     */
    public void storeContent(String content) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString("pref_key_private_box_hidden_content", content)
                .commit();
    }
}
