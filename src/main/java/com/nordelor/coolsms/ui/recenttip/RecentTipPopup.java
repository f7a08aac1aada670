/*
 * Shows the recent-contact list as a drop-down PopupWindow under an anchor view. show builds the
 * grid view with its adapter and then the popup, each only once, sizing the height from the item
 * count; later calls reuse them. refresh recomputes the same height while the popup is showing.
 * getPhoneNumber maps a clicked position back to that item's first number. release clears the
 * list, so a later show returns at once.
 */
package com.nordelor.coolsms.ui.recenttip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.util.Loger;

import java.util.List;

public class RecentTipPopup {

	private Context context = null;
	private PopupWindow popupWindow = null;
	private GridView gridView = null;
	private RecentTipAdapter adapter = null;
	/**
	 * This list is the backing data handed to the adapter, and its size decides whether the popup
	 * has one row or two.
	 */
	private List list = null;
	private AdapterView.OnItemClickListener itemClickListener = null;
	/**
	 * Reset to false by each show and set by the first finger-driven scroll, so callers can tell
	 * whether the user scrolled this popup.
	 */
	public boolean scrolled = false;
	/**
	 * Stored so updatePopup sizes the popup with the same row count chosen when it was created.
	 */
	private int rowCount = 3;
	
	public RecentTipPopup(Context context, List list) {
		this.context = context;
		this.list = list;
	}
	
	public void show(View anchor, int mode/*ignore it*/) {
		// A null or empty list shows nothing and leaves the scrolled flag unchanged.
		if (list == null || list.size() <= 0) {
			return;
		}
		// Any failure while building or showing is logged and swallowed, so the caller carries on
		// without a popup.
		try {
			createGridView();
			createPopupWindow(anchor, 0);
			if (popupWindow != null) {
				popupWindow.setOutsideTouchable(true);
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupWindow.showAsDropDown(anchor);
			}
			scrolled = false;
		}
		catch (Throwable e) {
			Loger.e("RecentTipUtil", "", e);
		}
	}
	
	public void dismiss() {
		try {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isShowing() {
		if (popupWindow == null) {
			return false;
		}
		return popupWindow.isShowing();
	}
	
	public void refresh(int mode/*ignore it*/) {
		if (popupWindow != null) {
			updatePopup(true, mode);
		}
	}
	
	public void release() {
		context = null;
		popupWindow = null;
		if (gridView != null) {
			gridView.setAdapter(null);
		}
		adapter = null;
		list = null;
		itemClickListener = null;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// The listener is kept so that a grid created later also gets it; if the grid already
		// exists, it is attached now.
		itemClickListener = listener;
		if (gridView != null) {
			gridView.setOnItemClickListener(itemClickListener);
		}
	}
	
	public String getPhoneNumber(int position) {
		// Returns null before show has created the adapter, and also when the item has no phone.
		if (adapter == null) {
			return null;
		}
		ContactDataItem contactDataItem = (ContactDataItem)adapter.getItem(position);
		if (contactDataItem == null) {
			return null;
		}
		ContactDataItem.PhoneNumber phoneNumber = contactDataItem.getFirstPhone();
		if (phoneNumber != null) {
			return phoneNumber.number;
		}
		return null;
	}
	
	private void createGridView() {
		// The grid and adapter are built only once, so the list given to the constructor stays the
		// data source for every show.
		if (gridView == null) {
			if (context == null) {
				return;
			}
			gridView = (DropDownListSys)((LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownlistsys, null);
			adapter = new RecentTipAdapter(context, R.layout.recenttip_item, list);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(itemClickListener);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			gridView.setLayoutParams(lp);
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Only SCROLL_STATE_TOUCH_SCROLL sets the flag; fling and idle states leave it
					// as it is.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						if (popupWindow.getContentView() != null) {
							if (!scrolled) {
								scrolled = true;
							}
						}
					}
				}
			});
		}
	}
	
	private void createPopupWindow(View anchor, int mode) {
		if (popupWindow == null) {
			if (context == null) {
				return;
			}
			popupWindow = new PopupWindow(context);
			Drawable drark = null;
			try {
				// If the background resource is missing, the popup falls back to a plain white
				// background.
				drark = context.getResources().getDrawable(R.drawable.recenttipbg);
			}
			catch (Resources.NotFoundException e) {
			}
			if (drark == null) {
				drark = new ColorDrawable(Color.WHITE);
			}
			popupWindow.setBackgroundDrawable(drark);
			if (gridView != null) {
				popupWindow.setContentView(gridView);
				// Worked example: 5 items give 2 rows, so height = 2 × item height + the extra
				// top/bottom height. 3 or fewer items give 1 row.
				rowCount = list.size() > 3 ? 2 : 1;
				int height = (int)((context.getResources().getDimensionPixelOffset(R.dimen.com_recentcontact_itemh) +
						0.0f) * rowCount) +
						context.getResources().getDimensionPixelOffset(R.dimen.com_recentcontact_popupwindowTBAddH);
				popupWindow.setHeight(height);
				popupWindow.setWidth(LayoutParams.FILL_PARENT);
			}
		}
	}
	
	private void updatePopup(boolean isAttached, int mode) {
		// Only a popup that is showing is resized, and any error from update is ignored.
		if (popupWindow != null && isShowing()) {
			try {
				int height = context.getResources().getDimensionPixelOffset(
						R.dimen.com_recentcontact_itemh) * rowCount +
						context.getResources().getDimensionPixelOffset(R.dimen.com_recentcontact_popupwindowTBAddH);
				popupWindow.update(LayoutParams.FILL_PARENT, height);
			}
			catch (Throwable e) {
			}
		}
	}
}
