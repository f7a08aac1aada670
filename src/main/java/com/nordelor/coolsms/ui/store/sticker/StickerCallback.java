package com.nordelor.coolsms.ui.store.sticker;

/**
 * Told when the last installed sticker has been deleted; onEmpty carries no arguments.
 */
public interface StickerCallback {

	void onEmpty();
}
