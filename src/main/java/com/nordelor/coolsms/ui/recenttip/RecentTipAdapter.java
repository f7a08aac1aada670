/*
 * Binds contact items into fixed-height cells that show a display name and, in some cases, the
 * item's first phone number. Views are recycled: a ViewHolder is stored in each view's tag, so
 * inflation and findViewById happen only when a new cell is created.
 */
package com.nordelor.coolsms.ui.recenttip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;

import java.util.List;

public class RecentTipAdapter extends ArrayAdapter {
	
	class ViewHolder {
		TextView nameView;
		TextView numberView;
	}
	
	private int layoutResId = 0;
	private LayoutInflater inflater = null;

	public RecentTipAdapter(Context context, int layoutResId, List list) {
		super(context, layoutResId, list);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(layoutResId, null);
			// Each new cell gets its height from the item-height dimension. The popup multiplies
			// the same dimension by its row count, so the cells and the popup stay in step.
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					getContext().getResources().getDimensionPixelOffset(R.dimen.com_recentcontact_itemh)));
			holder.nameView = (TextView)view.findViewById(R.id.name);
			holder.numberView = (TextView)view.findViewById(R.id.number);
			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		String number = null;
		ContactDataItem cdi = (ContactDataItem)getItem(position);
		ContactDataItem.PhoneNumber phoneNumber = cdi.getFirstPhone();
		if (phoneNumber != null) {
			number = phoneNumber.number;
		}
		holder.nameView.setText(cdi.getDisplayName(getContext()));
		boolean numberVisible = false;
		// The number is shown only when a first phone exists and the display name is found in the
		// contact cache. Otherwise the number view is set to GONE, which also hides a number left
		// on a recycled cell.
		if (number != null) {
			boolean isContact = ContactCacheManager2.getInstance().getContactCache().isContact(cdi.getDisplayName(getContext()));
			if (isContact) {
				holder.numberView.setVisibility(View.VISIBLE);
				numberVisible = true;
			}
		}
		if (numberVisible) {
			holder.numberView.setText(number);
		}
		else {
			holder.numberView.setVisibility(View.GONE);
		}
		return view;
	}

}
