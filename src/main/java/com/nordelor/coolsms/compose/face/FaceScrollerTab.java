/*
 * Horizontal strip of face tabs with one AddSmileTabItem per FaceTab. upDateTabsData maps each tab
 * name to a view id taken from the name's hash, rebuilds the items and clears initNeeded.
 * selectTab looks that id up, moves the selected state from the previous view to the new one and
 * scrolls it into view. Reads and rebuilds of the two maps synchronize on lock.
 */
package com.nordelor.coolsms.compose.face;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.ui.composemessage.AddSmileTabItem;
import com.nordelor.coolsms.ui.widget.HorizationScrollerTab;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FaceScrollerTab extends HorizationScrollerTab {

	private Handler handler = new Handler();
	private int selectedTab;
	private int previousTab;

	/**
	 * True after removeAllItemView until upDateTabsData has added items again; exposed through
	 * needInited.
	 */
	private boolean initNeeded;

	/**
	 * tagById maps a view id to its tab name; idByTag is the reverse and is used to find a tab's
	 * view.
	 */
	private HashMap tagById;
	private HashMap idByTag;

	private Object lock = new Object();

	public FaceScrollerTab(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMaps();

	}

	public FaceScrollerTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMaps();
	}

	public FaceScrollerTab(Context context) {
		super(context);
		initMaps();
	}

	private void initMaps() {
		this.tagById = new HashMap();
		this.idByTag = new HashMap();
	}

	/**
	 * previousTab is copied before the lookup, so a tag not in idByTag still overwrites it while
	 * leaving selectedTab and the views unchanged.
	 */
	public void selectTab(String tag) {
		if (tag == null || this.idByTag == null) {
			return;
		}
		this.previousTab = this.selectedTab;
		synchronized (this.lock) {
			Integer tabId = (Integer) this.idByTag.get(tag);
			if (tabId == null) {
				return;
			} else {
				this.selectedTab = tabId.intValue();
			}
		}
		View view = findViewById(this.selectedTab);
		if (view != null) {
			view.setSelected(true);
		}
		// The old view is cleared only when it differs, so selecting the same tab again keeps it
		// selected.
		if (this.previousTab != this.selectedTab) {
			View previousView = findViewById(this.previousTab);
			if (previousView != null) {
				previousView.setSelected(false);
			}
		}
		scrollToSelected();
	}

	/**
	 * Posts the scroll with zero delay, so it runs on a later turn of the handler's message loop
	 * rather than inside selectTab.
	 */
	private void scrollToSelected() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View lastSelected = findViewById(FaceScrollerTab.this.selectedTab);
				if (lastSelected != null) {
					int right = lastSelected.getRight();
					int width = FaceScrollerTab.this.getWidth();
					if (right > width) {
						// Scrolls just far enough to show the right edge. For example, right 500
						// and width 400 give a scroll of 100.
						int offset = right - width;
						FaceScrollerTab.this.scrollTo(offset, 0);
					} else if (lastSelected.getLeft() < FaceScrollerTab.this.getScrollX()) {
						// Scrolls back left so the tab's left edge is shown.
						FaceScrollerTab.this.scrollTo(lastSelected.getLeft(), 0);
					}
				}
			}
		}, 0);
	}

	public void upDateTabsData(List list) {
		synchronized (this.lock) {
			this.tagById.clear();
			this.idByTag.clear();
			FaceTab faceTab;
			String tabName;
			int id;
			// The loop's update clause stores id to name in tagById after each body, so both maps
			// get every tab. Ids are the absolute hash of the name, so two names with the same
			// hash share one id, and a repeated name keeps only the last entry.
			for (Iterator iterator = list.iterator(); iterator.hasNext(); this.tagById.put(id, tabName)) {
				faceTab = (FaceTab) iterator.next();
				tabName = faceTab.getTabName();
				id = Math.abs(faceTab.getTabName().hashCode());
				this.idByTag.put(tabName, id);
			}
			// removeAllItemView sets initNeeded; it is cleared again once the new items are added.
			removeAllItemView();
			addTabItems(list);
			this.initNeeded = false;
		}
	}

	private void addTabItems(List list) {
		Context context = MmsApp.getApplication();
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0, -1);
		lparam.weight = 1.0F;
		AddSmileTabItem item = null;
		String tag = null;
		FaceTab tabData = null;
		for (int i = 0, j = list.size(); i < j; i++) {
			tabData = (FaceTab) list.get(i);
			tag = tabData.getTabName();
			item = new AddSmileTabItem(context, false, 2);
			item.setLayoutParams(lparam);
			// Relies on idByTag being filled just before; this id is what selectTab later passes
			// to findViewById.
			item.setId(((Integer) this.idByTag.get(tag)).intValue());
			item.setTag(tag);
			item.setImageResource(tabData.getState());
			addItem(item, i);
		}
	}

	/**
	 * Returns the selected tab's name, or null when selectedTab matches no id from the last
	 * update.
	 */
	public String getCurTabId() {
		return (String) this.tagById.get(this.selectedTab);
	}

	@Override
	public void removeAllItemView() {
		super.removeAllItemView();
		this.initNeeded = true;
	}

	public boolean needInited() {
		return this.initNeeded;
	}
}
