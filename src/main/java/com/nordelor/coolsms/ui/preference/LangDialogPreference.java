/*
 * A dialog preference that, on construction, hands its XML attributes to the language manager so
 * the manager can apply them to this preference.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

public class LangDialogPreference extends DialogPreference {
	public LangDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The null check lets the preference build with its plain attributes when no manager
		// instance is available.
		if (LangManager.getInstance(getContext()) != null) {
			LangManager.getInstance(getContext()).applyAttributes(this, attrs);
		}
	}

	public LangDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (LangManager.getInstance(getContext()) != null) {
			LangManager.getInstance(getContext()).applyAttributes(this, attrs);
		}
	}
}
