/*
 * Holds text, sub-text and link styling values, with a flags bit mask recording which values were
 * set explicitly. Each color or link-style setter stores its value and ORs in a bit; the has
 * methods test those bits so callers can tell a set value from the defaults, which are black text,
 * blue hyperlinks, bold links and size 22.
 */
package com.nordelor.coolsms.ui.preference;

import android.graphics.Color;
import android.graphics.Typeface;

public class TextStyle {

	/**
	 * Bits used: 0x2 text color, 0x20 sub-text color, 0x100 hyperlink color, 0x200 link style,
	 * 0x1000 link color.
	 */
	private int flags;
	private int textSize = 22;
	private int textColor = Color.BLACK;
	private int textStyle = Typeface.NORMAL;
	private Typeface typeface = null;
	private int subTextSize = 22;
	private int subTextColor = Color.BLACK;
	private int subTextStyle = Typeface.NORMAL;
	private Typeface subTypeface = null;
	private int linkColor = Color.BLACK;
	private int linkHyperlinkColor = Color.BLUE ;
	private int linkStyle = Typeface.BOLD;

	/**
	 * Example: setLinkStyle(Typeface.ITALIC) sets bit 0x200, so hasLinkStyle becomes true and
	 * stays true, since no method clears flags.
	 */
	private int linkStyleMask = 0x200;
	private int unusedMask = 0x400;

	public void setTextColor(int color) {
		this.textColor = color;
		flags = flags | 0x2;
	}
	
	public void setSubTextColor(int color) {
		this.subTextColor = color;
		flags = flags | 0x20;
	}

	public void setLinkColor(int color) {
		this.linkColor = color;
		this.flags = flags | 0x1000;
	}

	public void setLinkStyle(int style) {
		this.linkStyle = style;
		this.flags = flags | this.linkStyleMask;
	}
	
	public void setLinkHyperlinkColor(int color) {
		this.linkHyperlinkColor = color;
		this.flags = flags | 0x100;
	}
	
	public boolean hasTextColor() {
		return ((flags & 0x2) != 0);
	}
	
	public boolean hasLinkHyperlinkColor() {
		return ((flags & 0x100) != 0);
	}
	
	public boolean hasSubTextColor() {
		return ((flags & 0x20) != 0);
	}
	
	public boolean hasSubTextStyle() {
		return ((flags & 0x20) != 0);
	}
	
	public boolean hasLinkStyle() {
		return ((flags & this.linkStyleMask) != 0);
	}
	
	public int getTextColor() {
		return this.textColor;
	}
	
	public int getSubTextColor() {
		return this.subTextColor;
	}

	public int getLinkColor() {
		return this.linkColor;
	}
	
	public int getLinkHyperlinkColor() {
		return this.linkHyperlinkColor;
	}

	public int getLinkStyle() {
        	return this.linkStyle;
	}
}
