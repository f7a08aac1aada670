package com.nordelor.coolsms.preference;

import android.content.SharedPreferences;

import a.a.b_2;
import a.a.c_2;

public final class PreferencesModule_ProvideSharedPreferencesFactory implements b_2 {
	private final PreferencesModule module;

	public PreferencesModule_ProvideSharedPreferencesFactory(PreferencesModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public Object V() {
		return provideSharedPreferences();
	}

	public SharedPreferences provideSharedPreferences() {
		return (SharedPreferences) c_2.Code(module.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static b_2 create(PreferencesModule module) {
		return new PreferencesModule_ProvideSharedPreferencesFactory(module);
	}

}
