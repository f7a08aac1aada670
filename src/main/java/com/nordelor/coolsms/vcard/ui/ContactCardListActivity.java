/*
 * Lists the contacts carried in a multi-contact vCard and passes the tapped one, with the vCard's
 * URI and path, to PackageUtil.shareContact. Without the ISVCARD extra, the list starts empty.
 */
package com.nordelor.coolsms.vcard.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.coolsmscom.BasicListActivity;
import com.nordelor.coolsms.util.PackageUtil;

import java.util.ArrayList;

public class ContactCardListActivity extends BasicListActivity {

	CardListAdapter adapter = null;
	private ArrayList contactList;

	private ImageView backView;
	private OnItemClickListener itemClickListener;
	private ListView listView;
	private boolean isVcard =false;
	private Uri vcardUri=null ;
	private  String vcardPath="" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_card_list);
		isVcard =false;
		// Extras may be absent, so the flag defaults to false; in vCard mode the list, the URI and
		// the path all come from the same bundle.
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			isVcard= b.getBoolean(ContactCard.ISVCARD, false);
		}
		
		if (isVcard) {

			contactList = getIntent().getExtras().getParcelableArrayList(
					ContactCard.VCARD_DATA_MUTLI);
			vcardUri =(Uri) getIntent().getExtras().get(ContactCard.VCARD_URI);
			vcardPath =(String) getIntent().getExtras().get(ContactCard.VCARD_PATH);
		} else {
			
			// In contact mode the list is empty, and nothing in this class adds to it.
			contactList = new ArrayList();
		}
		

		adapter = new CardListAdapter(this, contactList);
		
		itemClickListener = new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long arg3) {
				// The cast relies on the list holding ContactDataItem parcels.
				ContactDataItem item = (ContactDataItem)adapter.getItem(position);
				if (item != null) {
					openContact(item);
				}
				
			}


		};
		
		backView =  (ImageView)findViewById(R.id.back_view) ;
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactCardListActivity.this.finish();
				
			}
		});
		
		ListView l = getListView();
		l.setAdapter(adapter);
		l.setOnItemClickListener(itemClickListener);
		listView = l;
	}
	
	private void openContact(ContactDataItem item) {
		PackageUtil.shareContact(this, item, vcardUri, vcardPath);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		// Unregisters the adapter's row holders from Recipient before the screen stops, so rows of
		// a hidden list get no further avatar updates.
		adapter.release();
		super.onStop();
	}
}
