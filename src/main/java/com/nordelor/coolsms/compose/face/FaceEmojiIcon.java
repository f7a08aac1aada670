/*
 * Doodle icon for an emoji given by index. The constructor turns the index into a code through
 * EmojiManager and keeps that code's text. The thumbnail is the app resource whose id EmojiManager
 * gives for that text, whatever size is asked for.
 */
package com.nordelor.coolsms.compose.face;

import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

public class FaceEmojiIcon extends DoodleIconModel {

	private int emojiCode;
	private String emojiText;
	
	public FaceEmojiIcon(int emojiCode){
		this.emojiCode = EmojiManager.getInstance().getCodeByIndex(emojiCode);
		emojiText = EmojiManager.getInstance().getEmojiText(this.emojiCode);
	}
	
	@Override
	public Drawable getThumbnailDrawable(int w, int h) {
		int extId = EmojiManager.getInstance().getExtraId(emojiText);
		return MmsApp.getApplication().getResources().getDrawable(extId);
	}
	
	public String getEmojiText(){
		return emojiText;
	}
	
}
