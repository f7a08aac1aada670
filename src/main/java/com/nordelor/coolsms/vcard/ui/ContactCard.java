/*
 * Shows one contact as a card with a name, an avatar and one row per phone number, and each row
 * has a dial button and an SMS button. With the ISVCARD extra set, the contact arrives as a parcel
 * along with an optional vCard URI or file path; without it, only a contact id is passed and
 * onStart fetches the contact. onCreate reads the extras and binds the views. onStart resolves the
 * contact, sets up the controls for the current mode and rebuilds the card through updateView, and
 * onClick handles the edit and import taps.
 */
package com.nordelor.coolsms.vcard.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactDataItem.PhoneNumber;
import com.nordelor.coolsms.contact.ContactLoader;
import com.nordelor.coolsms.contact.ContactLookup;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.util.List;
import java.util.Random;

public class ContactCard extends BasicActivity implements OnClickListener {
	private long contactId;
	private ImageView photoView;
	private TextView nameView;
	private ImageView editButton;
	private LinearLayout goProfileLayout;
	private LinearLayout numberList;
	private LinearLayout chatLayout =null;
	private ImageView invitationImage =null;
	private ContactDataItem contact;
	private String[] phoneNumbers;
	private ImageView backView;
	public static final String VCARD_DATA = "vcard_data";
	public static final String VCARD_DATA_MUTLI = "vcard_data_multi";
	public static final String VCARD_URI = "vcard_uri";
	public static final String VCARD_PATH = "vcard_path";
	public static final String ISVCARD = "isvcard";
	/** The app's FileProvider (external storage paths), which hands the vCard file to the importer. */
	private static final String FILE_AUTHORITY = "com.nordelor.sms.ftpupdate.fileprovider";
	private TextView tipsView;

	private TextView chatText = null;
	private boolean isVcard = false;
	private Uri vcardUri = null;
	private String vcardPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The ISVCARD flag decides which extras follow; in vCard mode contactId keeps its default
		// of 0, which later sends updateView into its avatar-lookup branch.
		isVcard = getIntent().getExtras().getBoolean(ISVCARD, false);
		
		if (isVcard) {
			contact = (ContactDataItem) getIntent().getExtras().getParcelable(
					VCARD_DATA);
			
			vcardUri =(Uri) getIntent().getExtras().get(VCARD_URI);
			vcardPath =(String) getIntent().getExtras().get(VCARD_PATH);
		} else {
			contactId = getIntent().getExtras().getLong("contact_id");
		}

		setContentView(R.layout.contact_card);
		initViews();
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		initTitle();
	}

	
	@Override
	protected void initTitle() {
		super.initTitle();
		((TextView) findViewById(R.id.title_name)).setText(R.string.goim_contact_card_title);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isVcard) {
			goProfileLayout.setVisibility(View.GONE);
			tipsView.setVisibility(View.GONE);
			chatText.setText(R.string.contactcard_import_vcard);
			// With neither a URI nor a path there is nothing to import, so the import row is
			// hidden; otherwise the edit button is hidden and the row shows the load icon.
			if (vcardUri == null && TextUtils.isEmpty(vcardPath)) {
				chatLayout.setVisibility(View.GONE);
			} else {
				editButton.setVisibility(View.GONE);
				invitationImage.setImageResource(R.drawable.contact_card_load_icon);
			}
		} else {
			// The cache is tried first, and only on a miss is the contact loaded: through
			// ContactLoader on SDK 5 and above, ContactLookup below.
			contact = ContactCacheManager2.getInstance().getContactCache()
					.get(contactId);
			if (contact == null) {
				if (Build.VERSION.SDK_INT >= 5) {

					contact = ContactLoader.load(this, contactId, false);
				} else {
					contact = ContactLookup
							.loadContact(this, contactId, false);
				}
			}

		}

		updateView();
	}

	private void initViews() {
		photoView = (ImageView) findViewById(R.id.photo);
		nameView = (TextView) findViewById(R.id.name);
		editButton = (ImageView) findViewById(R.id.edit);
		chatLayout = (LinearLayout) findViewById(R.id.chat_layout);
		chatText = (TextView) findViewById(R.id.chat);
		invitationImage = (ImageView) findViewById(R.id.gochat_invitation);
		goProfileLayout = (LinearLayout)findViewById(R.id.go_profile_layout);
		numberList = (LinearLayout)findViewById(R.id.num_list);
		tipsView = (TextView) findViewById(R.id.tips);

		editButton.setOnClickListener(this);
		chatLayout.setOnClickListener(this);
		goProfileLayout.setOnClickListener(this);
		
		backView =  (ImageView)findViewById(R.id.back_view) ;
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactCard.this.finish();
				
			}
		});

	}

	private void updateView() {

		// updateView runs on every onStart, so old rows are removed first; without this, each
		// restart would append a second set of number rows.
		numberList.removeAllViews();
		if (contact == null) {
			editButton.setEnabled(false);
			goProfileLayout.setEnabled(false);
			chatLayout.setEnabled(false);
		}else {
			nameView.setText(contact.getName());
			Drawable defaultAvatar =  ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_default_head);
			// Only contacts without a positive id, such as a parsed vCard, take their avatar from
			// the Recipient for the first phone; when it has no photo, the themed default head is
			// used.
			if (contactId <=0) {
				
				PhoneNumber ph = contact.getFirstPhone();
				// A contact with no first phone returns here, so no number rows are built for it.
				if (ph == null) {
					return;
				}
				Recipient r = Recipient.lookup(ph.number, false);
			Drawable ava = r.getPhotoDrawable();
			if (ava != null) {
				defaultAvatar = ava;
			} 
			// update UI
			photoView.setBackgroundDrawable(defaultAvatar);
			}
			
			

			List<PhoneNumber> nums = contact.getPhones();
			if (nums != null) {
				// Sized to the phone list so phoneNumbers[i] matches the i-th row; for example,
				// three numbers fill indexes 0, 1 and 2.
				phoneNumbers = new String[nums.size()];
				int i = 0;
				for (PhoneNumber p : nums) {
					View item = LayoutInflater.from(this).inflate(
							R.layout.profile_num_item, null);
					ContactRowHolder holder = new ContactRowHolder();
					holder.labelView = (TextView) item.findViewById(R.id.tx_num);
					holder.labelView.setText(R.string.goim_contact_card_mobile_tx);
					holder.phoneNumberView = (TextView) item.findViewById(R.id.phonenum);
					holder.dialButton = (ImageView)item.findViewById(R.id.dial);
					holder.sendSmsButton = (ImageView) item.findViewById(R.id.send_sms);
					
					
					String num = p.number;
					holder.phoneNumberView.setText(num);
					phoneNumbers[i++] = num;
					
					
					
					// Each listener keeps its row's number in its own field; setPhone stores the
					// number and returns the listener itself, so the call can sit inside
					// setOnClickListener.
					holder.dialButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {


							// Dialing waits for the confirm dialog: only the OK listener builds
							// the tel: URI, and ACTION_DIAL opens the dialer with the number
							// filled in rather than placing the call.
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri dial = Uri.parse("tel:" + phone);
									Intent intent = new Intent(Intent.ACTION_DIAL, dial);
									ContactCard.this.startActivity(intent);
									
								}
							};
							
							
							DialogUtil.showConfirmDialog(ContactCard.this,listener,null,0,R.string.dial, 
									ContactCard.this.getString(R.string.middlewidget_moreList_call) + " "+phone, R.string.ok, R.string.cancel);
								
						}

						private String phone;
						
						public View.OnClickListener setPhone(String ph) {
							this.phone = ph;
							return this;
						}
					}.setPhone(num)

);
					
					holder.sendSmsButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							sendSms(phone,null);
						}
						
						private String phone;
						
						
						public OnClickListener setPhone(String ph) {
							this.phone = ph;
							return this;
						}
					}.setPhone(num)

					);

					

					// Each row spans the list's width, takes its height from the dimension
					// resource and has a 10-pixel gap above it.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, getResources().getDimensionPixelOffset(R.dimen.contact_card_num_item_heigth));
					params.topMargin=10;
					numberList.addView(item,params);

				}
			}

		}
	}

	public class ContactRowHolder {
		public TextView labelView;
		public TextView phoneNumberView;
		public ImageView sendSmsButton;
		public ImageView dialButton;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.edit) {
			Recipient r = null;
			try{
			// A null contact, or one with no first phone, throws a NullPointerException that is
			// swallowed here; r stays null and nothing opens.
			r=Recipient.lookup(contact.getFirstPhone().number, true);
			} catch(NullPointerException e)
			{
				
			}
			if(r!=null)
			viewContact(this, r);
		} else if(v.getId() == R.id.go_profile_layout) {
			
		}
		else if (v.getId() == R.id.chat_layout) {
			
			if (isVcard) {
				
				// let the system import the vCard
				try {
					
					// A readable file path wins: it is handed to the viewer through the
					// FileProvider with a read grant, and the early return keeps the URI from also
					// being tried.
					if (!TextUtils.isEmpty(vcardPath)) {
						
						File mfile = new File(vcardPath);
						if(mfile.canRead())
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(this, FILE_AUTHORITY, mfile), "text/x-vcard");
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						return;
						}
					}
					if (vcardUri != null ) {
						
						// A URI is first copied to a temp file so it can go through the same
						// FileProvider; the clock-seeded name is a number from 0 to 9998, for
						// example 4821.vcf.
						String name = new Random(System.currentTimeMillis()).nextInt(9999)+".vcf";
						String path = FileUtils2.getTempPath(name);
						FileUtils2.copyUriToFile(MmsApp.getApplication(), vcardUri,path);
						
						File mfile = new File(path);
						if(mfile.canRead())
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(this, FILE_AUTHORITY, mfile), "text/x-vcard");
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						}
					}


				} catch (Throwable e) {
					// Any failure, such as no app for text/x-vcard or a file outside the
					// provider's configured roots, is only logged.
					Loger.e("", "", e);
				}
			}
		}
	}

	/**
	 * SDK 5 and up use the Recipient's lookup URI, SDK 4 builds a People content URI from the
	 * contact id, and lower levels leave the URI null.
	 */
	public static void viewContact(Context context, Recipient r) {
		Uri contactUri = null;
		// the contact URI form depends on the platform level
		if (Build.VERSION.SDK_INT >= 7) {
			
			contactUri = r.getLookupUri();
		} else if (Build.VERSION.SDK_INT == 5 || Build.VERSION.SDK_INT == 6) {
			
			contactUri = r.getLookupUri();
		} else if (Build.VERSION.SDK_INT == 4) {
			contactUri = ContentUris.withAppendedId(
					android.provider.Contacts.People.CONTENT_URI,
					r.getContactId());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no activity is available, nothing happens
		}
	}
	
	private void sendSms(String phone,String text){
		 final Intent intent = new Intent(Intent.ACTION_SENDTO);
		 // setPackage limits the smsto intent to this app's own activities, so other messaging
		 // apps are not offered.
		 intent.setPackage(getPackageName());
	        intent.setData(Uri.parse("smsto:" + phone));
	        // sms_body is added only for non-null text; the phone rows always pass null.
	        if(text!= null){
	        intent.putExtra("sms_body", text);
	        }
	       this.startActivity(intent);
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	

}
