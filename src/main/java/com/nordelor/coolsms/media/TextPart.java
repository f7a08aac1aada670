/*
 * A slide's text, kept both as a string and as its UTF-8 bytes, with null treated as empty.
 */
package com.nordelor.coolsms.media;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * The text of a slide.
 */
public class TextPart extends MessagePart {
    private String text;

    public TextPart(Context context, String src, String text, int partId) {
        super(context, "text", "text/plain", src, encode(text), partId);
        this.text = text == null ? "" : text;
    }

    private static byte[] encode(String text) {
        try {
            // UTF-8 must be supported by every Java platform, so the empty fallback is not
            // expected to run.
            return (text == null ? "" : text).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        // Re-encodes and updates the size so that data, fileSize and text agree before observers
        // are told the data changed.
        this.data = encode(this.text);
        this.fileSize = data.length;
        notifyModelChanged(true);
    }
}
