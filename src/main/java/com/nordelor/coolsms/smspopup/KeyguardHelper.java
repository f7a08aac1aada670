package com.nordelor.coolsms.smspopup;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordelor.coolsms.MmsApp;

/**
 * A simple helper to manage keyguard/screen lock/unlock state
 */
public class KeyguardHelper {
	
	/**
	 * Set once by the first call with a non-null context. Calls with null afterwards reuse it.
	 */
	private static KeyguardManager keyguardManager = null;
	private static KeyguardManager.KeyguardLock keyguardLock = null;

	/**
	 * Retrieve the KeyguardManager service.
	 */
	public static synchronized void initialize(Context context) {
		if (keyguardManager == null) {
			if (context != null) {
				keyguardManager = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE));
			}
		}
	}

	/**
	 * Precondition: either context is non-null, or initialize ran earlier with a non-null context.
	 * Otherwise keyguardManager is null here.
	 */
	public static synchronized void unlockScreen(Context context) {
		initialize(context);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			// The keyguard is disabled only once. Later calls reuse the held lock until
			// restoreKeyguard clears it.
			if (keyguardLock == null) {
				keyguardLock = keyguardManager.newKeyguardLock("zyp");
				keyguardLock.disableKeyguard();
			}
		}
		
		// ask the screen lock app to unlock as well
		Intent intent = new Intent();  
		intent.setAction("com.evrotia.goscreenlock.appunlock");
		
		Bundle bundle = new Bundle();  
		bundle.putString("appname", "gosms");  
		intent.putExtras(bundle); 
		
		// With a null context, the broadcast goes through the application object.
		if (context != null)
			context.sendBroadcast(intent);
		else {
			MmsApp app = MmsApp.getMmsApp();
			app.sendBroadcast(intent);
		}
	}
	
	/** 
	 * Determine if the keyguard is active 
	 * 
	 * @param Context
	 * @return true if in keyguard restricted input mode, false if no keyguard manager is available
	 */
	public static synchronized boolean isKeyguardLocked(Context context) {
		initialize(context);
		return keyguardManager != null ? keyguardManager.inKeyguardRestrictedInputMode() : false;
	}

	/**
	 * Reenable the keyguard.
	 */
	public static synchronized void restoreKeyguard() {
		if (keyguardManager != null && keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
	
	/**
	 * Makes a best-attempt to reenable the keyguard if it hasn't yet been restored.
	 */
	public static synchronized void exitKeyguardIfDisabled() {
		// A non-null keyguardLock means the keyguard is still disabled by this class.
		if (keyguardLock != null) {
			// if lock is still disabled it hasn't been securely exited
			KeyguardHelper.exitKeyguardSecurely();
		}
	}

	/**
	 * Prompt the user to bypass the lock securely.
	 */
	public static synchronized void exitKeyguardSecurely() {
		UnlockCallback callback = new UnlockCallback() {
			public void onResult(boolean result) {
				// when this callback is received the user is authenticated or keyguard is no longer in secure mode,
				// either way we can safely reenable the key guard
				KeyguardHelper.restoreKeyguard();
			}
		};
		
		// Passes null, so it depends on an earlier initialize. If there is no manager, it reports
		// unlocked and restores at once.
		if (KeyguardHelper.isKeyguardLocked(null)) {
			keyguardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
				@Override
				public void onKeyguardExitResult(boolean success) {
					callback.onResult(success);
				}
			});
		} else {
			// nothing to unlock, reenable now
			callback.onResult(true);
		}
	}
	
	/**
	 * A callback interface for unlocking the key guard securely
	 */
	public interface UnlockCallback {
		void onResult(boolean success);
	}

}
