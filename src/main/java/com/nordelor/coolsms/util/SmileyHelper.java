/*
 * Turns message text into text with emoji image spans, and inserts smiley or emoji spans into an
 * edit box. convert runs up to three passes in order. First it marks shortcut matches using the
 * emoji package's manager, then it hands the result to EmojiDetector, and, when auto-conversion is
 * on, to the util package's EmojiManager. A single lazily created instance holds the application
 * context and the default smiley texts.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.emoji.EmojiImageSpan;
import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.emoji.EmojiSpanFactory;

import java.util.regex.Matcher;

public class SmileyHelper {

	private static SmileyHelper instance;
	private final Context context;
	private final String smileyTexts[];
	public static SmileyHelper getInstance() {
		// Double-checked locking creates the single instance on first use. It uses the application
		// context so that it can outlive any activity.
		if (instance == null) {
			synchronized (SmileyHelper.class) {
				if (instance == null) {
					instance = new SmileyHelper(MmsApp.getApplication());
				}
			}
		}
		return instance;
	}

	private SmileyHelper(Context context) {
		this.context = context;
		this.smileyTexts = this.context.getResources().getStringArray(R.array.default_smiley_texts);
	}

	public CharSequence convert(CharSequence text, int emojiSize) {
		CharSequence spanned = text;
		if (text == null) {
			return null;
		}
		// When emoji are disabled, the text is returned unchanged.
		if (com.nordelor.coolsms.util.EmojiManager.enabled) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			try {
				Matcher matcher = EmojiManager.getInstance().getShortcutPattern().matcher(text);
				Drawable drawable;
				int resId;
				ImageSpan span;
				while (matcher.find()) {
					resId = EmojiManager.getInstance().getGroupId(matcher.group(1));
					// A size of zero or less lets the factory choose the span. A positive size
					// forces a square drawable with that many pixels on each side.
					if (emojiSize <= 0) {
						span = EmojiSpanFactory.create(this.context, resId);
					} else {
						drawable = EmojiManager.getInstance().getDrawableById(resId);
						drawable.setBounds(0, 0, emojiSize, emojiSize);
						span = new EmojiImageSpan(this.context, drawable);
					}
					builder.setSpan(span, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			spanned = EmojiDetector.getInstance().process(builder, emojiSize);
			if (com.nordelor.coolsms.util.EmojiManager.autoConvert && com.nordelor.coolsms.util.EmojiManager.enabled) {
				spanned = convertFallback(spanned, emojiSize);
			}
		}
		return spanned;
	}

	public CharSequence convertFallback(CharSequence text, int emojiSize) {
		CharSequence spanned = null;
		// While that manager is still initializing, the text passes through unchanged.
		if (!com.nordelor.coolsms.util.EmojiManager.isInitializing()) {
			spanned = com.nordelor.coolsms.util.EmojiManager.getInstance(this.context).processEmoji(text, emojiSize);
		} else {
			spanned = text;
		}
		return spanned;
	}

	public void insertEmoji(Context ctx, EditText editText,
			String text) {
		if ((ctx != null) && (editText != null)
				&& (text != null) && (this.smileyTexts != null)) {
			Integer extraId = EmojiManager.getInstance().getExtraId(
					text);
			// Only texts with a positive extra id are inserted; any other text is ignored.
			if (extraId != null && extraId.intValue() > 0) {
				ImageSpan imageSpan = createImageSpan(ctx,
						extraId.intValue());
				if (imageSpan != null) {
					Editable editable = editText.getEditableText();
					SpannableStringBuilder builder = new SpannableStringBuilder(
							text);
					// The span covers the whole text, so the characters are stored in the message
					// but displayed as the image.
					builder.setSpan(imageSpan, 0,
							text.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The text is inserted at the selection start without replacing any selected
					// text.
					editable.insert(editText.getSelectionStart(),
							builder);
				}
			}
		}
	}

	public void insertSmiley(Context ctx, EditText editText,
			String text) {
		if ((ctx != null) && (editText != null)
				&& (text != null) && (this.smileyTexts != null)) {
			int i = EmojiManager.getInstance()
					.getEmojiIdByText(text);
			ImageSpan imageSpan = EmojiSpanFactory.create(ctx, i);
			if (imageSpan != null) {
				Editable editable = editText.getEditableText();
				SpannableStringBuilder builder = new SpannableStringBuilder(
						text);
				builder.setSpan(imageSpan, 0,
						text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(editText.getSelectionStart(),
						builder);
			}
		}
	}
	
	public static ImageSpan createImageSpan(Context ctx, int smiliesId) {
		ImageSpan imageSpan = null;
		// Returns null when no drawable exists for the id, and insertEmoji checks for that.
		// Otherwise the bounds are set to the drawable's intrinsic size.
		Drawable drawable = EmojiManager.getInstance().getDrawableById(smiliesId);
		if (drawable != null) {
			drawable.setBounds(0, 0,
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			imageSpan = new ImageSpan(drawable);
		}
		return imageSpan;
	}
}
