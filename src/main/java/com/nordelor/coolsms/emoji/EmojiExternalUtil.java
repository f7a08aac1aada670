/*
 * Covers each emoji text in a message with a picture span. The match pattern, id map and drawables
 * come from EmojiManager, and the Context is the one given when the singleton is first created.
 * unicodeToStr gives the escape form used to spot a variation selector right after each match.
 */
package com.nordelor.coolsms.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.nordelor.coolsms.AppConstants;

import java.util.regex.Matcher;

public class EmojiExternalUtil {
	public final static int SHOWEMOJI_VERSION_471 = 4;
	public final static int SHOWEMOJI_VERSION_844 = 5;
	public static EmojiExternalUtil mInstance = null;
	public static Context mContext = null;
	/**
	 * Later calls ignore their argument and return the first instance.
	 */
	public static EmojiExternalUtil getInstance(Context context) {
		if (mInstance == null) {
			mContext = context;
			mInstance = new EmojiExternalUtil();
		}
		return mInstance;
	}
	
	public static String EMOJI_PACKAGE_NAME = AppConstants.rootPackage + ".emoji";
	public static String unicodeToStr(String s) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int len = s.length();
		for(int i = 0; i < len; i++){
			char ch = s.charAt(i);
			// OR-ing 0x10000 forces five hex digits and dropping the first leaves four, so 'A'
			// (0x41) gives "10041", then "0041", escaped as backslash-u 0041.
			String hexStr = Integer.toHexString(0x10000 | ch).substring(1);
			String unicodeStr;
			if (ch > 128) {
				unicodeStr = "\\u" + hexStr;
			}else{
				unicodeStr = "\\u" + hexStr;
			}
			if (unicodeStr.length() == 5)
			{
				unicodeStr += "0";
			}
			sb.append(unicodeStr);
		}

		return sb.toString();
	}
	
	private EmojiExternalUtil()
	{
		// Forces EmojiManager to build its patterns and maps before any text is analysed.
		EmojiManager.getInstance();
	}
			
    /*如果此时表情资源还没有下载，气泡部分不替换*/  
	public CharSequence analysisEmoji(final CharSequence text, final int emojiSize) {
		final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        final EmojiManager emojiManager = EmojiManager.getInstance();
		Matcher matcher = emojiManager.getFaceIdPattern().matcher(text);
		while (matcher.find()) {
            final String emojiText = matcher.group();
            final int startPos = matcher.start();
            final int endPos = matcher.end();
            final int drawableId = emojiManager.getEmojiIdByText(emojiText);

            ImageSpan span = null;
			// Zero or less leaves sizing to EmojiSpanFactory; otherwise the plugin drawable is
			// squared to emojiSize pixels.
			if (emojiSize <= 0) 
			{
				span = EmojiSpanFactory.createSpan(mContext, drawableId);
			}
			else 
			{
	            final Drawable drawable = EmojiManager.getInstance().getDrawableById(drawableId);
	            if (drawable == null) {
					// One missing drawable returns the original text, dropping spans already set
					// for earlier matches.
					return text;
				} else {
	                drawable.setBounds(0, 0, emojiSize, emojiSize);
	                span = new EmojiImageSpan(mContext, drawable);
				}
			}
			String test = null;
			// At the end of the text subSequence throws, test stays null and the span keeps the
			// match's own length.
			try {
				// a following U+FE0F variation selector is covered by the span too
				test = unicodeToStr(text.subSequence(endPos, endPos + 1).toString());
			} catch (Exception e) {
			}
			if ((test != null) && test.equals("\\ufe0f")) 
			{
                if (span != null) {
                    ssb.setSpan(span, startPos, endPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
            }
			else
			{
                if (span != null) {
                    ssb.setSpan(span, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
            }
		}

        return ssb;
	}
}
