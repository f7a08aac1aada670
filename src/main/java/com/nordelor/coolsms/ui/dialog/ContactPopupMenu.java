/*
 * Shows a small dimmed popup at a given screen point with three actions for one number or name:
 * open or add its contact, open per-contact notification settings, and add or remove it on the
 * block list. Callers use showAt or showForNumber; both store the number, and refreshLabels then
 * checks the contact cache and the block list. The contact, isContact and inBlacklist fields set
 * by that lookup are what onClick acts on later. Every tap closes the popup before its action
 * runs, and blocking a whitelisted number first asks for confirmation.
 */
package com.nordelor.coolsms.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactIntentLauncher;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.ContactAddHelper;

import java.util.ArrayList;

/**
 * 联系人图标弹出菜单
*/
public class ContactPopupMenu extends Dialog implements View.OnClickListener {	
	/**
	 * May hold a phone number or a contact name; lookupContact picks its search by whether
	 * Telephony.Mms.isPhoneNumber accepts it.
	 */
	private String phoneNumber;
	private ContactDataItem contact;
	private View contactView;
	private View noticeView;
	private View blacklistView;
	/**
	 * Screen size is captured once, in the constructor, and showAt reuses it for its landscape
	 * offset even if the device rotates later.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * True when lookupContact found no cached contact; in that case the contact row reads
	 * add_contact and a tap opens the add-contact dialog.
	 */
	private boolean isContact;
	private boolean inBlacklist;
	private Activity activity;
	
	public ContactPopupMenu(Activity ctx){
		super(ctx, R.style.popupmenu);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.compose_popup_menu, null);
		activity = ctx;

		// 响应key事件
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handle = false;
				// Only non-down events, such as the key release, are handled here; Menu and Back
				// both close a showing popup and consume the event, and other keys stay unhandled.
				if(event.getAction() != KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
					case KeyEvent.KEYCODE_MENU:
						if (isShowing()) {
							dismiss();
							handle = true;
						}
						break;
						
					case KeyEvent.KEYCODE_BACK:
						if(isShowing()){
							dismiss();
							handle = true;
						}
						break;
					}
				}
				return handle;
			}
		});
		
		// The content view must be set before configureWindow and bindViews, because bindViews
		// finds its rows inside this inflated layout.
		setContentView(view);
		
		configureWindow();
		
		bindViews();
		
		WindowManager wManager = (WindowManager) MmsApp.getApplication().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		wManager.getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}
	
	/** 配置窗体 */
	private void configureWindow() {
		setCanceledOnTouchOutside(true);
		
		WindowManager.LayoutParams a = getWindow().getAttributes();
		
		a.gravity = Gravity.LEFT | Gravity.TOP;
		a.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		a.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		a.format = PixelFormat.TRANSPARENT;
		
		a.alpha = 1.0f;
		a.dimAmount = 0.5f;
		
		getWindow().setAttributes(a);
	}
	
	/** 显示在指定位置 */
	public void showAt(int x,int y,String number) {
		WindowManager.LayoutParams a = getWindow().getAttributes();	
		if (activity.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
			// The x offset grows by the gap between the stored width and height. For example, with
			// 1080x1920 captured in portrait and x = 100, a landscape call places the popup at x =
			// 840 + 100 = 940.
			a.x = Math.abs(screenWidth - screenHeight) + x ;
		} else {
			a.x = x ;
		}
		a.y = y;
		getWindow().setAttributes(a);
		showForNumber(number);
	}
	
	private void bindViews(){
		contactView = findViewById(R.id.contact);
		contactView.setOnClickListener(this);
		noticeView = findViewById(R.id.individuation_notice);
		noticeView.setOnClickListener(this);
		blacklistView = findViewById(R.id.add_to_blacklist);
		blacklistView.setOnClickListener(this);
	}
	
	private void refreshLabels(){
		// The lookup must run before the labels are chosen, because it also sets the contact field
		// that the click handlers use.
		isContact = lookupContact();
		if (isContact)
			((TextView) contactView.findViewById(R.id.contact_text)).setText(R.string.add_contact);
		else
			((TextView) contactView.findViewById(R.id.contact_text)).setText(R.string.view_contact);
		
		inBlacklist = ISecurityAndPrivacy.getInstance().isBlocked(phoneNumber);
		if(inBlacklist)
			((TextView) blacklistView.findViewById(R.id.black_text)).setText(R.string.remove_blacklist);
		else
			((TextView) blacklistView.findViewById(R.id.black_text)).setText(R.string.add_blacklist);
	}
	
	public void showForNumber(String number){
		phoneNumber = number;
		refreshLabels();
		show();
	}
	
	private boolean lookupContact() {
		// Searches by number when the string parses as one, or by name otherwise, then falls back
		// to an exact-number match; it returns true only when every lookup missed and contact is
		// null.
		if (phoneNumber != null && Telephony.Mms.isPhoneNumber(phoneNumber))
			contact = ContactCacheManager2.getInstance().getContactCache().findContactByNumber(phoneNumber);
		else
			contact = ContactCacheManager2.getInstance().getContactCache().findContactByName(phoneNumber);
		
		if(contact == null)
			contact = ContactCacheManager2.getInstance().getContactCache().findContactByExactNumber(phoneNumber);
		
		return contact == null;
	}
	
	private void openSmsDetail() {
		ContactAddHelper.showAddContactDialog(activity, phoneNumber);
	}

	private void openContactDetail() {
		try {
			// Opens the contact through its first phone number; nothing happens when there is no
			// contact or phone, when Recipient returns null, or when anything throws.
			if(contact != null && contact.getFirstPhone() != null && !TextUtils.isEmpty(contact.getFirstPhone().number)){
				Recipient recipient = Recipient.fromNumber(contact.getFirstPhone().number, true);
				if (recipient != null)
					ContactIntentLauncher.openContact(activity, recipient);
			}
		}catch (Throwable e) {
			
		}
	}
	
	public void onClick(View v) {
		// The popup is closed before any action, so a follow-up dialog or activity is not stacked
		// under it.
		dismiss();
		switch(v.getId()){
		case R.id.contact: {
			if (isContact) {
				openSmsDetail();
			} else {
				openContactDetail();
			}
		} break;
		
		case R.id.individuation_notice: {
			// Builds single-entry lists for the settings screen; the name falls back to the raw
			// number when no contact matched.
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> phones = new ArrayList<String>();
			if (contact != null) {
				names.add(contact.getName());
			} else {
				names.add(phoneNumber);
			}
			phones.add(phoneNumber);
			// phones always holds exactly one entry at this point, so this block always runs.
			if (phones.size()>0) {
				SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				// The stored message ringtone is read with a default notification-sound URI and
				// passed on to the settings screen.
				String ringsotne = mSharedPreferences.getString("pref_key_receive_msg_ringtone", "content://settings/system/notification_sound");
				Intent i = new Intent(activity,MainPreference.class);
				i.putExtra("ringstone_pref", ringsotne);
				i.putExtra("from_privacy", true);
				i.putStringArrayListExtra("contact_name", names);
				i.putStringArrayListExtra("contact_phone", phones);
				activity.startActivity(i);
			}
		} break;
		
		case R.id.add_to_blacklist: {
			final ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
			// inBlacklist reflects the state when the popup was shown, so the toggle acts on that
			// snapshot.
			if(!inBlacklist) {
				if (SmsInterceptionManager.getInstance().isWhitelisted(phoneNumber)) {
					confirmBlock(activity,privacy,phoneNumber);
				}else {
					privacy.addNumber(phoneNumber, "Num");
					AppUtil.sendTypedBroadcast(activity, "add");
					Toast.makeText(activity, R.string.block_tips, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				privacy.removeNumber(phoneNumber);
				AppUtil.sendTypedBroadcast(activity, "remove");
				Toast.makeText(activity, R.string.unblock_tips, Toast.LENGTH_SHORT).show();
			}
		} break;
		}
	}
	
	/**
	 * On confirm, the number is removed from the whitelist first and then blocked, followed by an
	 * "add" broadcast and a toast. Cancel passes no listener, so the dialog just closes.
	 */
	private void confirmBlock(final Activity activity,final ISecurityAndPrivacy privacy,final String number){
		CustomAlertDialog dialog = new CustomAlertDialog(activity);
		dialog.setTitle(R.string.tip);
		String message = activity.getString(R.string.whitelist_to_blacklist_type, number);
		dialog.setMessage(message);
		dialog.setNegativeButton(activity.getString(R.string.cancel), null);
		dialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SmsInterceptionManager.getInstance().removeWhitelistNumber(number);
				privacy.addNumber(number, "Num");
				AppUtil.sendTypedBroadcast(activity, "add");
				Toast.makeText(ContactPopupMenu.this.activity, R.string.block_tips, Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}
}
