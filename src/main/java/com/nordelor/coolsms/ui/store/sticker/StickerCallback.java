package com.nordelor.coolsms.ui.store.sticker;

/**
 * Single-method listener; onChanged carries no arguments.
 */
public interface StickerCallback {

	void onChanged();
}
