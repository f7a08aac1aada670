/*
 * Read-only description of one face panel tab: id, display name, index, state and whether a delete
 * key is shown. The short constructor uses the id as the name and leaves state 0 and showDel
 * false; position always starts at -1.
 */
package com.nordelor.coolsms.compose.face;

public class FaceTab {
	private String tabId;
	private String tabName;
	private int index;
	private int state;
	private FaceGroupCallback callback = null;
	private int position;

	private boolean showDel;

	public FaceTab(String tabId, int index) {
		this.tabId = tabId;
		this.tabName = tabId;
		this.index = index;
		this.position = -1;
	}

	public FaceTab(String tabId, String tabName, int index, int state, boolean showDel) {
		this.tabId = tabId;
		this.tabName = tabName;
		this.index = index;
		this.state = state;
		this.position = -1;
		this.showDel = showDel;
	}

	public boolean isShowDel() {
		return showDel;
	}

	public String getTabId() {
		return tabId;
	}

	public int getIndex() {
		return index;
	}

	public int getState() {
		return state;
	}

	public String getTabName() {
		return tabName;
	}

	public interface FaceGroupCallback {
	}
}
