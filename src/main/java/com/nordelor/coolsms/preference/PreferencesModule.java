/*
 * Holds the Application and hands out the common SharedPreferences through a package-private
 * method that the factory in this package calls.
 */
package com.nordelor.coolsms.preference;

import android.app.Application;
import android.content.SharedPreferences;

import com.nordelor.coolsms.ui.SharedPrefsHelper;

public class PreferencesModule {
	Application application;

	public PreferencesModule(Application application) {
		this.application = application;
	}

	SharedPreferences provideSharedPreferences() {
		return SharedPrefsHelper.getCommonPreferences(application);
	}
}
