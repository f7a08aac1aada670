/*
 * Supplies recipient suggestions for a filterable list. It takes one snapshot of the cached
 * contact list at construction and lets ContactFilter narrow it with ContactSearcher. The
 * surviving contacts are then expanded into one PhoneContactPair row per phone number. getView
 * reuses the text from the last published filter to bold and tint the matching parts of names and
 * numbers. Rows stay empty until a filter result is published, because items starts as null and
 * getCount then reports zero.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactDataItem.PhoneNumber;
import com.nordelor.coolsms.ui.contacts.PhoneContactPair;
import com.nordelor.coolsms.util.search.ContactSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecipientFilterAdapter extends BaseAdapter implements Filterable {
	
	private Context context;
	/**
	 * Rows currently shown, each a PhoneContactPair; null until the first filter result is
	 * published.
	 */
	private List items;
	/**
	 * Full contact snapshot that every filter pass searches; an empty constraint publishes it
	 * unchanged.
	 */
	private List allContacts;
	private LayoutInflater inflater = null;
	private ContactFilter filter;
	//用于高亮
	private String constraint = "";
	
	@Override
	public Object getItem(int position) {
		return getPairAt(position);
	}
	
	/**
	 * Takes the contact list from the cache singleton once, here; every later filter pass searches
	 * this same reference.
	 */
	public RecipientFilterAdapter(Context context) {
		this.context = context;
		ContactCacheManager2 contactCacheManager2 = ContactCacheManager2.getInstance();
		allContacts = contactCacheManager2.getContactCache().getContacts();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if(items == null) {
			return 0;
		}
		return items.size();
	}
	
	/**
	 * Casts the raw list entry; returns null while nothing has been published, and List.get throws
	 * for positions outside the current rows.
	 */
	public PhoneContactPair getPairAt(int position){
		return (PhoneContactPair) (items == null ? null : items.get(position));
	}
	
	

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a different row after each filter pass.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		PhoneContactPair pair = getPairAt(position);
		// Only new views are inflated and get their three TextViews cached in a ViewHolder tag;
		// recycled rows reuse that tag.
		if(null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.recipient_filter_item, null);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
			viewHolder.numberView = (TextView)convertView.findViewById(R.id.number);
			viewHolder.labelView = (TextView)convertView.findViewById(R.id.label);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}	
		String name = pair.contact.getName();
		// A recycled row may still show the previous row's name, label and number, so all three
		// are cleared before filling.
		viewHolder.nameView.setText("");
		viewHolder.labelView.setVisibility(View.GONE);
		viewHolder.numberView.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(name)) {
			// The contains test is case-sensitive, while highlight marks matches regardless of
			// case; below Honeycomb the plain name is set. An empty constraint always passes
			// contains, and highlight then returns the name with no spans.
			if(name.contains(constraint) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				viewHolder.nameView.setText(highlight(name, constraint));
			}else {
				viewHolder.nameView.setText(name);
			}
			
			PhoneNumber pNumber = pair.phone;
			// The label and number appear only for a non-empty number whose display name the cache
			// reports as a named contact; every other case leaves both hidden.
			if (pNumber != null && !TextUtils.isEmpty(pNumber.number)) {
					// 在带名片联系人中显示号码
				if (ContactCacheManager2.getInstance().getContactCache()
						.hasNamedContact(name)) {
					viewHolder.numberView.setVisibility(View.VISIBLE);
					viewHolder.labelView.setVisibility(View.VISIBLE);
					// Maps the phone type code to a platform string resource, such as the
					// localized mobile label, which is shown followed by a colon and two spaces.
					int label = Phone.getTypeLabelResource(pNumber.type);						
					viewHolder.labelView.setText(context.getString(label) + ":  ");
					if (pNumber.number.contains(constraint)
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						viewHolder.numberView.setText(highlight(
								pNumber.number, constraint));
					} else {
						viewHolder.numberView.setText(pNumber.number);
					}
				} else {
					viewHolder.labelView.setVisibility(View.GONE);
					viewHolder.numberView.setVisibility(View.GONE);
				}
			} else {
				viewHolder.labelView.setVisibility(View.GONE);
					viewHolder.numberView.setVisibility(View.GONE);
			}
		}		
		
		return convertView;
	}
	
	class ViewHolder{
		TextView nameView;
		TextView numberView;
		TextView labelView;
	}
	
    /**
     * Marks each non-overlapping, case-insensitive literal occurrence of search with bold and a
     * background color; quoting keeps regex characters literal. For text "Anna" and search "an",
     * only 0 to 2 is marked, since the scan resumes at 2 and "na" does not match.
     */
    private SpannableString highlight(String text, String search) {
    	Pattern pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE); // the case insensitive pattern
    	SpannableString sp = new SpannableString(text);
    	Matcher m = pattern.matcher(text);
    	int start = 0;
    	while (m.find(start)) {
    	    // An empty search matches nothing worth marking, and would never advance.
    	    if (m.end() == m.start()) {
    	        break;
    	    }
    	    sp.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);//粗体
    	    sp.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.search_content_key_bg)), m.start(), m.end(), 0);//背景色
    	    start = m.end();
    	}
    	return sp;
    }	
	
	/**
	 * Flattens contacts into rows, in contact order and then phone order; a contact with two
	 * numbers yields two rows, and one with no numbers yields none.
	 */
	private List buildPairs(List list){
		List listPair = new ArrayList();
		
		for (int i = 0; i < list.size();i++){
			ContactDataItem item = (ContactDataItem) list.get(i);
			
			List phones = item.getPhones();
			
			
			for (int j =0;j < phones.size();j++){
				PhoneContactPair pair = new PhoneContactPair();
				pair.contact = item;
				pair.phone = (PhoneNumber) phones.get(j);
				listPair.add(pair);
				
			}			
		}
		
		return listPair;
	}
	@Override
	public Filter getFilter() {
		// Created on the first request and reused, so all filtering goes through one instance.
		if(filter == null) {
			filter = new ContactFilter();
		}
		return filter;
	}
	
	private class ContactFilter extends Filter{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null && constraint.length() != 0) {
					// 执行查找方法, 得到过滤后的联系人
					List<ContactDataItem> result = ContactSearcher.search(allContacts, constraint.toString());
					// 将符合结果的联系人提交到Filter过程.
					results.values = result;
					results.count = result.size();
				} else {
					results.values = allContacts;
					results.count = allContacts.size();
				}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread; the constraint is stored before the rows are rebuilt, so
			// getView highlights against the text that produced them.
			RecipientFilterAdapter.this.constraint = constraint == null ? "" : constraint.toString();
			items = buildPairs((List)results.values);
			// The count is of matched contacts, not rows; zero matches invalidate the data set
			// instead of just signalling a change.
			if(results.count > 0) {
				notifyDataSetChanged();
			}else {
				notifyDataSetInvalidated();
			}
		}
		
	}

}
