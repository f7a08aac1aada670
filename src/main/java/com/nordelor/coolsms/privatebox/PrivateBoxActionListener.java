/*
 * Declares the two callbacks, onNext and onConfirm, each receiving a view and an intent.
 */
package com.nordelor.coolsms.privatebox;

import android.content.Intent;
import android.view.View;

public interface PrivateBoxActionListener {
	void onNext(View view, Intent intent);
	void onConfirm(View view, Intent intent);
}
