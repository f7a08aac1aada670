/*
 * Public-field description of one pager page, read by FacePagerAdapter: its tab and group ids,
 * page index, grid columns, a state choosing the view, whether a delete cell follows the inherited
 * count of faces, and the items shown.
 */
package com.nordelor.coolsms.compose.face;

import java.util.List;

public class PageInfo extends EmojiPack {
	public String tabId;
	public String tabClassifyId;
	public int tabIndex;
	public int tabSize;
	public boolean showDel;


	public int numColumns;
	public int state;

	public List emojiBeanList;

	@Override
	public String toString() {
		return "PageInfo{" +
				"tabId='" + tabId + '\'' +
				", tabClassifyId='" + tabClassifyId + '\'' +
				", tabIndex=" + tabIndex +
				", tabSize=" + tabSize +
				", showDel=" + showDel +
				", numColumns=" + numColumns +
				", state=" + state +
				", count=" + count +
				", emojiBeanList=" + emojiBeanList +
				'}';
	}
}
