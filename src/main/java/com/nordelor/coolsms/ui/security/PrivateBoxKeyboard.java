/*
 * A Keyboard built from an XML layout. Each construction reads a spacebar vertical-correction
 * dimension into a static field, and every key is created as a plain Key.
 */
package com.nordelor.coolsms.ui.security;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.nordelor.coolsms.R;

public class PrivateBoxKeyboard extends Keyboard {

	/**
	 * Static, so all instances share it, and the most recently constructed keyboard sets its
	 * value.
	 */
	static int spacebarCorrection;

	public PrivateBoxKeyboard(Context context, int xmlLayout) {
		this(context, xmlLayout, 0);
	}

	public PrivateBoxKeyboard(Context context, int xmlLayout, int modeId) {
		super(context, xmlLayout, modeId);
		spacebarCorrection = context.getResources().getDimensionPixelOffset(R.dimen.password_keyboard_spacebar_vertical_correction);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

}
