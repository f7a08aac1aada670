/*
 * Shows a SetPrivacyEntryView with only its confirm and cancel buttons, and receives that view's
 * navigation callbacks. Confirm writes the view's "hiden" boolean into MmsConfig. Prev, next and
 * cancel each close the screen with RESULT_CANCELED. Each time the activity becomes visible,
 * onStart asks the view to check the purchase again.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.MmsConfig;

public class ChangePrivacyEntryActivity extends BasicActivity implements PrivateBoxActionListener{
    private Activity activity;
    private FrameLayout contentFrame;
    private SetPrivacyEntryView privacyEntryView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the Context that createPrivacyEntryView passes to the view.
        activity = this;
        initViews();
        initTopPanel();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The view is created in onCreate, which runs before onStart, so this check only matters
        // if initViews failed to assign it.
        if(privacyEntryView != null){
            privacyEntryView.checkPurchase();
        }
    }
    private void initViews(){
        setContentView(R.layout.change_privacy_entry_activity);
        contentFrame = (FrameLayout)findViewById(R.id.content);
        privacyEntryView = createPrivacyEntryView();
        contentFrame.addView(privacyEntryView);
    }
    
    private SetPrivacyEntryView createPrivacyEntryView(){
        // The view reads these flags from the bundle to choose its buttons: confirm and cancel are
        // shown, next and prev are hidden.
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_confirm", true);
        bundle.putBoolean("show_cancel", true);
        bundle.putBoolean("show_next", false);
        bundle.putBoolean("show_prev", false);
        SetPrivacyEntryView view = new SetPrivacyEntryView(activity,bundle);
        // Registering this activity is what routes the view's button presses to onPrev, onNext,
        // onConfirm and onCancel.
        view.setOnNavigationListener(this);
        return view;
    }

    public void onPrev(View view, Intent intent) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNext(View view, Intent intent) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfirm(View view, Intent intent) {
        // If the intent has no "hiden" extra, the value is false, so the entry setting is turned
        // off.
        boolean isTrueSetting = intent.getBooleanExtra("hiden", false);
        if(MmsConfig.isPrivateBoxEntry() != isTrueSetting){
        }
        MmsConfig.setPrivateBoxEntry(isTrueSetting);
    }

    public void onCancel(View view, Intent intent) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
