/*
 * Renders mixed search results, each a HashMap row, into a single inflated layout that holds a
 * section header, a tagged message row, a contact row, a message row and a "more results" footer.
 * getView shows or hides these parts for each row. A "contact" key marks contact rows and an
 * "isTag" key marks tag rows; every other row is a message row. The "start", "add" and "last" keys
 * flag header, footer and last-in-group rows. Avatars come either from a Conversation's
 * recipients, with ThemeManager default heads, or from the contacts provider by phone number.
 * isEnabled makes tag rows and contact header rows unselectable.
 */
package com.nordelor.coolsms.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.message.ConversationCursor;
import com.nordelor.coolsms.ui.customcontrols.ConversationSearchTextViewSnippet;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ConversationSearchAdapter extends ArrayAdapter {

	private LayoutInflater inflater = null;

	/**
	 * Set again at the start of every getView call from the row's "add" key; any non-null value
	 * marks a footer row.
	 */
	private Object addItem;

	/**
	 * Taken from the row's "last" key; it decides which divider a message row shows.
	 */
	private Object lastMessage;

	/**
	 * Taken from the row's "start" key; it marks the first row of a section.
	 */
	private Object startMessage;

	/**
	 * Singleton fetched in the constructor; it supplies the default avatars, backgrounds and text
	 * colors.
	 */
	ThemeManager themeManager;

	private Context context;

	/**
	 * Caches the child views of one inflated row. It is stored as the row's tag so that recycled
	 * rows skip findViewById.
	 */
	public final class ViewHolder {

		public TextView typeView;
		RelativeLayout messageRow;
		public QuickContactBadge messageBadge;
		public TextView tagLabel;
		public View divider;

		public RelativeLayout contactRow;
		public QuickContactBadge contactBadge;
		public ConversationSearchTextViewSnippet titleView;
		public TextView numberLabel;

		public RelativeLayout rowLayout;
		public ConversationSearchTextViewSnippet messageText;
		public TextView dateLabel;
		public TextView otherNumLabel;
		public View longDivider;
	}

	public ConversationSearchAdapter(Context context,
			List list) {
		// A resource of 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(context, 0, list);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		themeManager = ThemeManager.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Lookups, badge setup and theming happen only when a row is first inflated. Recycled rows
		// keep all of this through the holder in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.conversations_search_list_item, null);
			holder.typeView = (TextView) convertView.findViewById(R.id.type);
			holder.messageRow = (RelativeLayout) convertView.findViewById(R.id.message);
			holder.messageBadge = (QuickContactBadge) convertView
					.findViewById(R.id.message_badge);
			// Both badges are made non-clickable.
			holder.messageBadge.setClickable(false);
			holder.tagLabel = (TextView) convertView.findViewById(R.id.tvtag);

			holder.contactRow = (RelativeLayout) convertView
					.findViewById(R.id.contract);
			holder.contactBadge = (QuickContactBadge) convertView
					.findViewById(R.id.contact_badge);
			holder.contactBadge.setClickable(false);
			holder.titleView = (ConversationSearchTextViewSnippet) convertView.findViewById(R.id.title);
			holder.numberLabel = (TextView) convertView.findViewById(R.id.num);

			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
			holder.messageText = (ConversationSearchTextViewSnippet) convertView
					.findViewById(R.id.tv1);
			holder.dateLabel = (TextView) convertView.findViewById(R.id.tv2);
			holder.otherNumLabel = (TextView) convertView.findViewById(R.id.other_num);
			holder.divider = convertView.findViewById(R.id.line);
			holder.longDivider = convertView.findViewById(R.id.long_line);

			// The theme is applied once per inflated row, so a recycled row keeps the drawables
			// and colors it was given at creation.
			applyViewHolderTheme(holder, convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any non-null value counts as a set flag; the values themselves are never read.
		addItem = ((HashMap<String, Object>) getItem(position)).get("add");
		lastMessage = ((HashMap<String, Object>) getItem(position)).get("last");
		startMessage = ((HashMap<String, Object>) getItem(position))
				.get("start");

		if (((HashMap<String, Object>) getItem(position)).get("contact") != null) {// contact
			// Contact footer: every other part is hidden, and the label shows the "otherNum"
			// count, with 0 used when the key is missing.
			if (addItem != null) {// last item
				holder.messageRow.setVisibility(View.GONE);
				holder.rowLayout.setVisibility(View.GONE);
				holder.contactRow.setVisibility(View.GONE);
				holder.typeView.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.longDivider.setVisibility(View.VISIBLE);

				holder.otherNumLabel.setVisibility(View.VISIBLE);
				holder.otherNumLabel
						.setText(getContext().getString(
								R.string.conversation_search_other_contact_num,
								((HashMap<String, Object>) getItem(position))
										.get("otherNum") == null ? 0
										: (((HashMap<String, Object>) getItem(position))
												.get("otherNum"))));
			} else if (startMessage != null) {// first item
				// Contact section header: only the type label is shown, with the contact section
				// title.
				holder.messageRow.setVisibility(View.GONE);
				holder.rowLayout.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.otherNumLabel.setVisibility(View.GONE);
				holder.longDivider.setVisibility(View.GONE);
				holder.contactRow.setVisibility(View.GONE);

				holder.typeView.setText(R.string.conversation_search_contact);
				holder.typeView.setVisibility(View.VISIBLE);
			} else {// setView
				// Ordinary contact row: only the contact row and the long divider are shown.
				holder.typeView.setVisibility(View.GONE);
				holder.messageRow.setVisibility(View.GONE);
				holder.rowLayout.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.otherNumLabel.setVisibility(View.GONE);
				holder.longDivider.setVisibility(View.VISIBLE);

				holder.contactRow.setVisibility(View.VISIBLE);

				// Without a Conversation the avatar is looked up by "contactNumber"; a missing
				// number passes an empty string.
				if (((HashMap<String, Object>) getItem(position))
						.get("conversation") == null) {
					setAvatarFromNumber(
							holder.contactBadge,
							((HashMap<String, Object>) getItem(position))
									.get("contactNumber") != null ? (((HashMap<String, Object>) getItem(position))
									.get("contactNumber")).toString() : "");
				} else {
					setAvatar(
							holder.contactBadge,
							(Conversation) ((HashMap<String, Object>) getItem(position))
									.get("conversation"));
				}
				// "title" must be present, because toString on a missing value throws. The keyword
				// and left padding are read from static fields on each bind.
				holder.titleView.setText((((HashMap<String, Object>) getItem(position))
						.get("title")).toString(),
						ConversationCursor.currentKeyword, ConversationSearchListView.mPaddingLeft);

				// The count arrives as a string. "0" hides the label, "1" picks the singular text,
				// and anything else picks the plural; for example, "3" gives the plural string
				// formatted with "3".
				String num = ((HashMap<String, Object>) getItem(position))
						.get("num").toString();
				if (num.equals("0")) {
					holder.numberLabel.setVisibility(View.GONE);
				} else {
					int resId = num.equals("1") ? R.string.conversation_search_message_num
							: R.string.conversation_search_messages_num;
					holder.numberLabel.setText(getContext().getString(resId,
							num));
					holder.numberLabel.setVisibility(View.VISIBLE);
				}
			}

		} else if (((HashMap<String, Object>) getItem(position)).get("isTag") != null) {
			// A tag row that also carries "start" shows the message section header above it.
			if (startMessage != null) {
				holder.typeView.setText(R.string.conversation_search_message);
				holder.typeView.setVisibility(View.VISIBLE);
			} else {
				holder.typeView.setVisibility(View.GONE);
			}

			holder.rowLayout.setVisibility(View.GONE);
			holder.otherNumLabel.setVisibility(View.GONE);
			holder.contactRow.setVisibility(View.GONE);
			holder.longDivider.setVisibility(View.GONE);

			holder.messageRow.setVisibility(View.VISIBLE);
			// A null conversation makes setAvatar return at once, leaving the badge as it is.
			setAvatar(holder.messageBadge, (Conversation) ((HashMap<String, Object>) getItem(position))
					.get("conversation"));
			holder.divider.setVisibility(View.VISIBLE);
			holder.tagLabel.setText((((HashMap<String, Object>) getItem(position))
					.get("isTag")).toString());
			holder.tagLabel.setVisibility(View.VISIBLE);

		} else {// message

			// Message footer: the same layout as the contact footer, but with the message count
			// text.
			if (addItem != null) {// last item
				holder.messageRow.setVisibility(View.GONE);
				holder.rowLayout.setVisibility(View.GONE);
				holder.contactRow.setVisibility(View.GONE);
				holder.typeView.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.longDivider.setVisibility(View.VISIBLE);

				holder.otherNumLabel.setVisibility(View.VISIBLE);
				holder.otherNumLabel
						.setText(getContext().getString(
								R.string.conversation_search_other_message_num,
								((HashMap<String, Object>) getItem(position))
										.get("otherNum") == null ? 0
										: (((HashMap<String, Object>) getItem(position))
												.get("otherNum"))));
			} else {
				// Ordinary message row: the snippet is highlighted with the current keyword and
				// "msg" and "date" must both be present. The divider depends on the "start" and
				// "last" flags.
				holder.messageRow.setVisibility(View.GONE);
				holder.otherNumLabel.setVisibility(View.GONE);
				holder.contactRow.setVisibility(View.GONE);
				holder.typeView.setVisibility(View.GONE);
				holder.rowLayout.setVisibility(View.VISIBLE);
				holder.messageText.setText((((HashMap<String, Object>) getItem(position))
						.get("msg")).toString(),
						ConversationCursor.currentKeyword,
						ConversationSearchListView.mPaddingLeft);
				holder.dateLabel.setText((((HashMap<String, Object>) getItem(position))
						.get("date")).toString());

				// A row flagged "last", whether or not it is also flagged "start", gets the long
				// divider; every other message row gets the short one.
				if (startMessage != null) {// first item
					if (lastMessage != null) {
						holder.longDivider.setVisibility(View.VISIBLE);
						holder.divider.setVisibility(View.GONE);
					} else {
						holder.longDivider.setVisibility(View.GONE);
						holder.divider.setVisibility(View.VISIBLE);
					}
				} else if (lastMessage != null) {// last item
					holder.longDivider.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.longDivider.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	
	/**
	 * A group means more than one recipient; a null list or a single recipient is not a group.
	 */
	public boolean isGroup(NumberList recipients) {
		return recipients != null && recipients.size() > 1;
	}
	
	/**
	 * Starts from the single or group default head. For a conversation with exactly one recipient
	 * it loads that contact's avatar, falling back to the default head. If the resulting drawable
	 * is null it sets a resource image instead. Any exception is ignored, leaving the badge
	 * unchanged.
	 */
	public void setAvatar(QuickContactBadge v, Conversation recipient) {
		if (recipient == null){
				return;
		}
		try {
			NumberList list = recipient == null ? null : recipient.getRecipients();
			
			Drawable defaultHead = themeManager.getDrawable(R.drawable.cooltheme_default_head);
			if(isGroup(list)) {
				defaultHead = themeManager.getDrawable(R.drawable.cooltheme_default_group_head);
			}
			
			boolean hiddenContact = false;
			
			
			if(list != null && list.size() == 1) {
				final Recipient contact = list.get(0);
				hiddenContact = contact.isHidden();
				// A hidden contact resets to the single default head before its avatar is loaded.
				if(hiddenContact) {
					defaultHead = themeManager.getDrawable(R.drawable.cooltheme_default_head);
				}
				
				defaultHead = contact.loadAvatar(getContext(), defaultHead);
			}
			
			// When loadAvatar yields null, groups get the group head resource and everyone else
			// gets the single head resource.
			if(defaultHead != null) {
				v.setImageDrawable(defaultHead);
			} else if(isGroup(list)) {
				v.setImageResource(R.drawable.cooltheme_default_group_head);
			} else if(hiddenContact) {
				v.setImageResource(R.drawable.cooltheme_default_head);
			} else {
				v.setImageResource(R.drawable.cooltheme_default_head);
			}
			
		} catch (Exception e) {
		}
	}


	/**
	 * A null address gives the default head without a query. An empty string is still looked up in
	 * the contacts provider.
	 */
	public void setAvatarFromNumber(QuickContactBadge contactBadge, String address) {
		try {
			if(address == null){
				contactBadge.setImageResource(R.drawable.cooltheme_default_head);
			}else{
				Bitmap bitMap = loadContactPhoto(address);
				if(bitMap == null){
					contactBadge.setImageResource(R.drawable.cooltheme_default_head);
				}else{
					contactBadge.setImageBitmap(bitMap);
				}
			}
		} catch (Exception e) {
			contactBadge.setImageResource(R.drawable.cooltheme_default_head);
		}
	}

	/**
	 * Sets the background drawables and text colors of each part from the current theme when the
	 * row is first inflated.
	 */
	private void applyViewHolderTheme(final ViewHolder holder,
			final View convertView) {
		holder.typeView
				.setBackgroundDrawable(themeManager
						.getDrawable(R.drawable.cooltheme_conv_search_list_tag_bg_color));

		convertView
				.setBackgroundDrawable(themeManager
						.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go));

		holder.divider
				.setBackgroundDrawable(themeManager
						.getDrawable(R.drawable.cooltheme_conv_search_list_divider));
		holder.longDivider
				.setBackgroundDrawable(themeManager
						.getDrawable(R.drawable.cooltheme_conv_search_list_divider));
		
		holder.typeView.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_search_list_tag_text_color));
		holder.tagLabel.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_from_color));
		holder.titleView.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_from_color));
		holder.numberLabel.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
		holder.messageText.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
		holder.dateLabel.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
		holder.otherNumLabel.setTextColor(themeManager.getColorStateList(R.color.cooltheme_conv_list_from_color));
		
	}
	

	/**
	 * Queries the phone-filter URI for the encoded number and takes the contact_id of the first
	 * match. It then opens that contact's photo stream and decodes it. It returns null when
	 * nothing matches or the contact has no photo. The cursor is closed in finally, and an
	 * IOException when closing the stream is ignored.
	 */
	private Bitmap loadContactPhoto(String phoneNumber) {
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + Uri.encode(phoneNumber));
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		Bitmap bitmap = null;
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				Long contactID = cursor.getLong(cursor.getColumnIndex("contact_id"));
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
				if (input != null) {
					try {
						bitmap = BitmapFactory.decodeStream(input);
					} finally {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} finally {
			cursor.close();
		}
		return bitmap;
	}

	@Override
	public boolean isEnabled(int position) {
		// Tag rows and contact section headers cannot be selected; all other rows defer to
		// ArrayAdapter.
		if (((HashMap<String, Object>) getItem(position)).get("isTag") != null) {
			return false;
		} else if (((HashMap<String, Object>) this.getItem(position))
				.get("contact") != null
				&& ((HashMap<String, Object>) getItem(position)).get("start") != null) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

}
