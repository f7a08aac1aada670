package com.nordelor.coolsms.module;

import a.a.b_2;
import a.a.c_2;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public final class UiComponentProvider implements b_2 {
	private final UiComponentHolder module;

	public UiComponentProvider(UiComponentHolder module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public Object V() {
		return provideThemeManager();
	}
	
	public ThemeManager provideThemeManager() {
		return (ThemeManager) c_2.Code(module.getThemeManager(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static b_2 create(UiComponentHolder module) {
		return new UiComponentProvider(module);
	}
}
