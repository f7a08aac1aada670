/*
 * Doodle icon that takes an emoji code directly and keeps its text. Its thumbnail is
 * EmojiManager's emoji drawable for that text, whatever size is asked for.
 */
package com.nordelor.coolsms.compose.face;

import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

public class FaceStickerIcon extends DoodleIconModel {

	private int emojiCode;
	private String emojiText;
	
	public FaceStickerIcon(int emojiCode){
		this.emojiCode = emojiCode;
		emojiText = EmojiManager.getInstance().getEmojiText(emojiCode);
	}
	
	@Override
	public Drawable getThumbnailDrawable(int w, int h) {
		return EmojiManager.getInstance().getEmojiDrawable(emojiText);
	}
	
	public String getEmojiText(){
		return emojiText;
	}
	
}
