/*
 * Collects up to four digits from the private-box keyboard and reports progress to the given
 * Handler. It sends message 1 after each digit, message 2 two hundred ms after the fourth digit,
 * and message 4 after a delete. Callers read the digits with getInput and reset them with
 * clearInput. setEnabled(false) makes key presses do nothing.
 */
package com.nordelor.coolsms.ui.security;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;

import com.nordelor.coolsms.R;

import java.util.HashMap;

public class PasswordEntryController implements KeyboardView.OnKeyboardActionListener {
	private Context context;
	private Handler handler;
	private KeyboardView keyboardView;
	private Keyboard keyboard;
	private boolean enabled = true;

	private StringBuilder input = new StringBuilder();

	// key codes 1..10 of the keyboard layout map to the digits 0..9
	private static final HashMap keyMap = new HashMap();
	static {
		keyMap.put(1,    	0);
		keyMap.put(2,       1);
		keyMap.put(3,      2);
		keyMap.put(4,       3);
		keyMap.put(5,       4);
		keyMap.put(6,      5);
		keyMap.put(7,       6);
		keyMap.put(8,       7);
		keyMap.put(9,      8);
		keyMap.put(10,     9);
	}

	public PasswordEntryController(Context context, KeyboardView keyboardView, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.keyboardView = keyboardView;
		this.keyboard = new PrivateBoxKeyboard(this.context, R.xml.private_box_keyboard);

		this.keyboardView.setOnKeyboardActionListener(this);

		this.keyboardView.setKeyboard(keyboard);

		this.keyboardView.setPreviewEnabled(false);		
	}

	public void onPress(int i) { }
	public void onRelease(int i) { }
	public void onText(CharSequence charSequence) { }
	public void swipeDown() { }
	public void swipeLeft() { }
	public void swipeRight() { }
	public void swipeUp() { }

	public void onKey(int code, int[] ints) {
		if (!enabled) return;
		// Codes 1..10 go through keyMap, so code 1 appends 0 and code 10 appends 9. Code 12
		// deletes the last digit, and on empty input it returns without sending a message. Any
		// other code is ignored.
		if (code >= 1 && code <= 10) {
			appendDigit(((Integer)keyMap.get(code)).intValue());
		} else if (code == 12) {
			// delete key
			if (input.length() < 1) return;
			input.deleteCharAt(input.length() - 1);
			handler.sendEmptyMessage(4);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void appendDigit(int digit) {
		// Digits after the fourth are dropped without any message.
		if (input.length() < 4) {
			input.append(digit);
			handler.sendEmptyMessage(1);
			// Message 2 is sent when the length reaches 4. It is sent again only if a delete or
			// clearInput first shortens the input.
			if (input.length() >= 4) {
				handler.sendEmptyMessageDelayed(2, 200);
			}
		}
	}

	public void clearInput() {
		if (input == null) {
			input = new StringBuilder();
		} else {
			input.setLength(0);
		}
	}

	public String getInput() {
		return input.toString();
	}
}
