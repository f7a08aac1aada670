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
	/**
	 * Lazily created from the application context on first use.
	 */
	public static SmileyHelper getInstance() {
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

	/**
	 * Returns null for null input. With emoji conversion disabled, the text comes back unchanged
	 * with no spans.
	 */
	public CharSequence convert(CharSequence text, int emojiSize) {
		CharSequence spanned = text;
		if (text == null) {
			return null;
		}
		if (com.nordelor.coolsms.util.EmojiManager.enabled) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			try {
				Matcher matcher = EmojiManager.getInstance().getShortcutPattern().matcher(text);
				Drawable drawable;
				int resId;
				ImageSpan span;
				// Each shortcut match becomes an image span over exactly the matched characters,
				// so the shortcut text stays in the content.
				while (matcher.find()) {
					resId = EmojiManager.getInstance().getGroupId(matcher.group(1));
					// A size of zero or less leaves sizing to the span factory; a positive size
					// forces a square, e.g. 48 gives 48x48.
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
				// Matching stops at the first failure, but spans already set are kept and
				// detection below still runs.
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
		// While the converter is initializing the text is returned unchanged rather than waiting.
		if (!com.nordelor.coolsms.util.EmojiManager.isInitializing()) {
			spanned = com.nordelor.coolsms.util.EmojiManager.getInstance(this.context).processEmoji(text, emojiSize);
		} else {
			spanned = text;
		}
		return spanned;
	}

	public void insertEmoji(Context paramContext, EditText paramEditText,
			String paramString) {
		if ((paramContext != null) && (paramEditText != null)
				&& (paramString != null) && (this.smileyTexts != null)) {
			Integer localInteger = EmojiManager.getInstance().getExtraId(
					paramString);
			// Only positive extra ids are inserted; an unknown text inserts nothing.
			if (localInteger != null && localInteger.intValue() > 0) {
				ImageSpan imageSpan = createImageSpan(paramContext,
						localInteger.intValue());
				if (imageSpan != null) {
					Editable localEditable = paramEditText.getEditableText();
					SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(
							paramString);
					// The span covers the whole inserted text, so the editor keeps the text and
					// shows the image over it.
					localSpannableStringBuilder.setSpan(imageSpan, 0,
							paramString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Inserts at the selection start without replacing any selected text.
					localEditable.insert(paramEditText.getSelectionStart(),
							localSpannableStringBuilder);
				}
			}
		}
	}

	public void insertSmiley(Context paramContext, EditText paramEditText,
			String paramString) {
		if ((paramContext != null) && (paramEditText != null)
				&& (paramString != null) && (this.smileyTexts != null)) {
			int i = EmojiManager.getInstance()
					.getEmojiIdByText(paramString);
			ImageSpan localImageSpan = EmojiSpanFactory.create(paramContext, i);
			if (localImageSpan != null) {
				Editable localEditable = paramEditText.getEditableText();
				SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(
						paramString);
				localSpannableStringBuilder.setSpan(localImageSpan, 0,
						paramString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				localEditable.insert(paramEditText.getSelectionStart(),
						localSpannableStringBuilder);
			}
		}
	}
	
	public static ImageSpan createImageSpan(Context paramContext, int smiliesId) {
		ImageSpan localImageSpan = null;
		Drawable localDrawable = EmojiManager.getInstance().getDrawableById(smiliesId);
		if (localDrawable != null) {
			// Uses the drawable's own size; returns null when the id has no drawable.
			localDrawable.setBounds(0, 0,
					localDrawable.getIntrinsicWidth(),
					localDrawable.getIntrinsicHeight());
			localImageSpan = new ImageSpan(localDrawable);
		}
		return localImageSpan;
	}
}
