/*
 * Dagger factory that asks PreferencesModule for the common SharedPreferences on every get call. A
 * null result makes Preconditions.checkNotNull throw, and the assert on the module runs only when
 * assertions are enabled.
 */
package com.nordelor.coolsms.preference;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
	private final PreferencesModule module;

	public PreferencesModule_ProvideSharedPreferencesFactory(PreferencesModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public SharedPreferences get() {
		return provideSharedPreferences();
	}

	public SharedPreferences provideSharedPreferences() {
		return Preconditions.checkNotNull(module.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static Factory<SharedPreferences> create(PreferencesModule module) {
		return new PreferencesModule_ProvideSharedPreferencesFactory(module);
	}

}
