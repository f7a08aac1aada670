/*
 * List-screen counterpart of BasicActivity that wires the same ActivityGuard into its lifecycle.
 * It also exposes the shared background mark to subclasses through isBackground.
 */
package com.nordelor.coolsms.coolsmscom;

import android.os.Bundle;

import com.nordelor.coolsms.modules.lang.widget.LangListActivity;

public class BasicListActivity extends LangListActivity {

	private ActivityGuard guard = new ActivityGuard(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初始化UI
		guard.create(savedInstanceState);
	}
	
	@Override
    protected void onResume() {
        guard.resume();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        guard.pause();
        super.onPause();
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
	 * 设置当前窗口硬件加速
	 */
	public void hardwareAcceleratedByWindow() {
		guard.applyWindowFlags();
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	guard.start();
    }
    
    /**
     * 判断是否是安全锁需要后台禁用
     */
    @Override
    protected void onStop() {
        super.onStop();
        guard.markStopped();
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected boolean isBackground() {
		// Reads the app-wide mark from the shared preferences file, not any state held by this
		// activity.
		return guard.isBackground();
	}

}
