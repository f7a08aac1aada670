/*
 * Base screen that forwards its lifecycle callbacks to an ActivityGuard, so each subclass gets the
 * theme, the background lock check and the custom state saving without repeating them.
 */
package com.nordelor.coolsms.coolsmscom;

import android.os.Bundle;

import com.nordelor.coolsms.modules.lang.widget.LangActivity;

/**
 * 基础Activity
 * 
 */
public class BasicActivity extends LangActivity {

	/**
	 * Created during field initialization, before onCreate; until create runs, the guard only
	 * holds this reference.
	 */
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
        // Checks the background mark that markStopped left at the last stop of any guarded screen.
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
	protected void onSaveInstanceState(Bundle outState) {
		// When the guard saved the window hierarchy (API 11 and up), super is skipped, so that
		// bundle is the only thing added to outState.
		if (!guard.saveHierarchyState(outState)) {
			super.onSaveInstanceState(outState);
		}
	}
}
