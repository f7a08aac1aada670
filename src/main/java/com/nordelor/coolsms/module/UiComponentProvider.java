/*
 * Dagger factory that returns the ThemeManager held by UiComponentHolder on each get call; a null
 * from the holder makes Preconditions.checkNotNull throw. The constructor's assert runs only when
 * assertions are enabled.
 */
package com.nordelor.coolsms.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public final class UiComponentProvider implements Factory<ThemeManager> {
	private final UiComponentHolder module;

	public UiComponentProvider(UiComponentHolder module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public ThemeManager get() {
		return provideThemeManager();
	}
	
	public ThemeManager provideThemeManager() {
		return Preconditions.checkNotNull(module.getThemeManager(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static Factory<ThemeManager> create(UiComponentHolder module) {
		return new UiComponentProvider(module);
	}
}
