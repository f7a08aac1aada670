/*
 * Preference-screen base that ties an ActivityGuard into its lifecycle, calling the guard after
 * each super callback. Subclasses can call applyListStyle to give the preference list a flat look
 * on a custom background.
 */
package com.nordelor.coolsms.coolsmscom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.widget.LangPreferenceActivity;
import com.nordelor.coolsms.util.DeviceUtils;

public class BasicPreferenceActivity extends LangPreferenceActivity {

	private ActivityGuard guard = new ActivityGuard(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		guard.create(savedInstanceState);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        guard.resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        guard.pause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        guard.destroy();
    }
	
	/**
	 * 初始化，子类中重载
	 */
	protected void initialize() {
		
	}
	
	/**
	 * 应用普通的list样式
	 */
	protected void applyListStyle() {
		// A transparent selector and cache color hint stop the list from drawing its own highlight
		// and scroll fill over the background set below.
		getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		// On builds that DeviceUtils.isSpecialBuild flags by Build.ID, the divider and side
		// padding are left unchanged.
		if(!DeviceUtils.isSpecialBuild(Build.ID)) {
			getListView().setDivider(null);
			// Padding comes from R.dimen.preference_padding and applies only to the left and
			// right; top and bottom stay 0.
			int padding = getResources().getDimensionPixelSize(R.dimen.preference_padding);
			getListView().setPadding(padding, 0, padding, 0);
		}
		
		getListView().setBackgroundResource(R.drawable.preference_ui_backgroud);
		ViewParent viewParent = getListView().getParent();
		// The parent gets the same background with its padding cleared, so no strip of another
		// color shows around the list.
		if(viewParent != null && viewParent instanceof View) {
			((View) viewParent).setPadding(0, 0, 0, 0);	
			((View) viewParent).setBackgroundResource(R.drawable.preference_ui_backgroud);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    guard.start();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    guard.markStopped();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
