/*
 * A KeyboardView subclass that adds nothing of its own. Its two constructors pass the context,
 * attributes and style straight through, so it can be inflated from XML.
 */
package com.nordelor.coolsms.ui.security;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class PasswordEntryKeyboardView extends KeyboardView {
	public PasswordEntryKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasswordEntryKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
