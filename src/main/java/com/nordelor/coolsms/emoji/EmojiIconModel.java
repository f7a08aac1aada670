/*
 * Adds a read-only emoji name to the doodle icon model.
 */
package com.nordelor.coolsms.emoji;

import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

public class EmojiIconModel extends DoodleIconModel {
	private String emojiName;

	public String getEmojiName() {
		return emojiName;
	}
}
