/*
 * Binds a list of ContactDataItem objects to rows that show each contact's name and avatar.
 * getView inflates a row or reuses one, together with its AvatarHolder, and bind fills the row and
 * registers the holder with Recipient so later recipient changes reach it. Each change is posted
 * back to the holder's thread and redrawn only if the row still shows that recipient. The owning
 * screen calls release to unregister every holder created so far.
 */
package com.nordelor.coolsms.vcard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordelor.android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactDataItem.PhoneNumber;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends BaseAdapter{
	
	
	protected LayoutInflater inflater;

	/**
	 * Elements must be ContactDataItem, because bind casts each one.
	 */
	List items;
	private ThemeManager themeDrawables;
	

	public CardListAdapter(Context context, List items) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items;
		themeDrawables = ThemeManager.getInstance();
	}

	/**
	 * Holds each AvatarHolder this adapter created, one per newly inflated row, so release can
	 * unregister them all; recycled rows add nothing here.
	 */
	private ArrayList holders = new ArrayList(10);
	private Context context;
	private Drawable defaultAvatar;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AvatarHolder contactHolder;
		if (convertView == null) {
			contactHolder = new AvatarHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contact_card_list_item, parent, false);

			contactHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			contactHolder.avatarBadge = (QuickContactBadge) convertView
					.findViewById(R.id.avatar);
			contactHolder.context = context;
			holders.add(contactHolder);
			convertView.setTag(contactHolder);
		} else {
			contactHolder = (AvatarHolder) convertView.getTag();
		}
		bind(position, contactHolder);
		return convertView;
	}

	private void bind(int position, AvatarHolder contactHolder) {
			// Registration happens on every bind, recycled rows included, so the holder hears
			// about changes for whichever contact it now shows.
			Recipient.register(contactHolder);
			ContactDataItem item = (ContactDataItem)getItem(position);

			contactHolder.contactItem = item;
			contactHolder.nameView.setText(item.getName());
			PhoneNumber ph = item.getFirstPhone();
			// The themed default is set first so a recycled row never keeps the previous contact's
			// avatar when this contact has no phone or no Recipient.
			defaultAvatar = themeDrawables.getDrawable(R.drawable.cooltheme_default_head);
			contactHolder.avatarBadge.setImageDrawable(defaultAvatar);
			if (ph!=null) {
				// The contact's own avatar is only set when the contact has a first phone.
				Recipient r = Recipient.lookup(ph.number, false);
				if (r != null) {
					contactHolder.avatarBadge.setImageDrawable(r
							.getAvatarDrawable(context, defaultAvatar));
				}
				// update UI
				contactHolder.avatarBadge.setClickable(false);
			}
	}
	
	public void release() {
		// The list is emptied afterwards, so a second call does nothing until new rows are
		// inflated.
		if (holders != null && holders.size() != 0) {
			for (Object holder :holders) {
				Recipient.unregister((Recipient.ContactListener) holder);
			}
			holders.clear();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class AvatarHolder implements Recipient.ContactListener {
		public Context context;
		public ContactDataItem contactItem;
		public QuickContactBadge avatarBadge;
		public TextView nameView;
		
		/**
		 * Built with the no-argument constructor, so it posts to the looper of the thread that ran
		 * getView; onUpdate uses it to move view changes onto that thread.
		 */
		private Handler handler = new Handler();

		@Override
		public void onUpdate(Recipient recipient) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					updateAvatar(recipient);
				}
			});
		}

		public void updateAvatar(Recipient recipient) {

			PhoneNumber ph = contactItem.getFirstPhone();
			if (ph != null) {
				Recipient r = Recipient.lookup(ph.number, false);

				// A recycled holder may now show another contact, so the avatar is replaced only
				// when this row's first phone resolves to the recipient that changed.
				if ((r != null && r.equals(recipient))) {

					Drawable defaultAvatar = ThemeManager.getInstance()
							.getDrawable(R.drawable.cooltheme_default_head);

					if (r != null) {
						avatarBadge
								.setImageDrawable(r.getAvatarDrawable(
										context, defaultAvatar));
					}

					avatarBadge.setClickable(false);
				}
			}
		}
	}


}
