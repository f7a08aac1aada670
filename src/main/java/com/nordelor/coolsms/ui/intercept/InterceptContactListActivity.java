/*
 * Manages either the SMS block list or the allow list, chosen by an int "type" (BLACK_LIST or
 * WHITE_LIST) taken from saved state or the launching intent. Block-list entries come from
 * ISecurityAndPrivacy, and allow-list entries come from SmsInterceptionManager. Both are turned
 * into BlackListBean rows for an InterceptContactListAdapter. onCreate registers a change listener
 * on the matching source, which rebuilds the rows, and onDestroy removes it. The add menu's four
 * rows pick numbers from conversations or contacts, or ask for a typed number or prefix. Every
 * path goes through addToBlacklist or addToWhitelist, which first check the opposite list and
 * offer to move the number across.
 */
package com.nordelor.coolsms.ui.intercept;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicListActivity;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.ConversationContentSearchActivity;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.coolsms.ui.contacts.SelectionManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterceptContactListActivity extends BasicListActivity {

	/**
	 * Extra key that tells the conversation search screen which list it is adding to.
	 */
	public static final String BAN_CONTACT_TYEP = "BAN_CONTACT_TYEP";

	/**
	 * Type tags stored with each entry; getWhiteListBeans compares against NUMBER_TYPE_PREFIX to
	 * choose the label suffix.
	 */
	public static final String NUMBER_TYPE_PREFIX = "Prefix";
	public static final String NUMBER_TYPE_PHONE = "Num";

	public static final int BLACK_LIST = 0;
	public static final int WHITE_LIST = 1;

	/**
	 * Selects the data source, title, listener and add behaviour for the whole screen; 0 is
	 * BLACK_LIST.
	 */
	private int listType = 0; // default black list
	public static final int REQUEST_CODE_ADD_CONTACTS = 102;
	public static final int REQUEST_CODE_ADD_CONVERSATION = 103;
	private View emptyView;

	private TextView titleView;
	private ImageView addButton;
	private ISecurityAndPrivacy.SecurityAndPrivacyListener securityListener = new ISecurityAndPrivacy.SecurityAndPrivacyListener() {

		@Override
		public void onChanged() {
			updateAdapter(getBlackListBeans(true));
		}
	};

	/**
	 * The manager holds this one listener, set in onCreate and cleared in onDestroy.
	 */
	private SmsInterceptionManager.WhitelistListener smsInterceptListener = new SmsInterceptionManager.WhitelistListener() {

		@Override
		public void onWhitelistChanged() {
			updateAdapter(getWhiteListBeans(true));
		}
	};

	@Override
	protected void onCreate(Bundle outState) {
		super.onCreate(outState);
		setContentView(R.layout.contacts_list_mgn);

		// Must run first, because the title, the list contents and the listener choice below all
		// depend on listType.
		restoreType(outState);
		// Finds the title and add-button views; updateTitle and bindAddButton dereference them, so
		// this must come before both.
		onPauseGuard();
		// emptyView must exist before loadList sets its visibility.
		initEmptyView();
		loadList();
		bindAddButton();

		updateTitle();
		switch (listType) {
			case BLACK_LIST:
				ISecurityAndPrivacy.getInstance().addListener(securityListener);
				break;
			case WHITE_LIST:
				SmsInterceptionManager.getInstance().setWhitelistListener(smsInterceptListener);
				break;
		}
	}

	private void onPauseGuard() {
		titleView = (TextView) findViewById(R.id.top_panel_title_name);
		addButton = (ImageView) findViewById(R.id.add_button);
		addButton.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
		addButton.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_intercept_addkeyword_normal));
	}

	private void initEmptyView() {
		emptyView = findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// listType does not change after onCreate, so this unregisters the same listener that was
		// registered there.
		switch (listType) {
			case BLACK_LIST:
				ISecurityAndPrivacy.getInstance().removeListener(securityListener);
				break;
			case WHITE_LIST:
				SmsInterceptionManager.getInstance().clearWhitelistListener();
				break;
		}

		// Drops the numbers placed in the shared "cache1" selection when the contacts picker was
		// opened.
		SelectionManager.getInstance("cache1").clear();
	}

	/**
	 * Saved state wins over the intent; when neither carries "type", the screen stays on
	 * BLACK_LIST.
	 */
	private void restoreType(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			listType = savedInstanceState.getInt("type", BLACK_LIST);
		} else if (getIntent() != null) {
			listType = getIntent().getIntExtra("type", BLACK_LIST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", listType);
	}

	@Override
	protected void updateTitle() {
		super.updateTitle();

		// Any listType other than BLACK_LIST gets the allow-list title.
		int title = R.string.intercept_sms_blacklist_management;
		if (listType == BLACK_LIST) {
			title = R.string.intercept_sms_blacklist_management;
		} else {
			title = R.string.intercept_sms_whitelist_management;
		}
		titleView.setText(getString(title));
	}

	private void loadList() {
		switch (listType) {
			case BLACK_LIST:
				List<ISecurityAndPrivacy.BlackListBean> beans = getBlackListBeans(true);
				// Only the block list toggles the empty view; the allow list leaves it hidden, as
				// initEmptyView set it.
				if (beans.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				InterceptContactListAdapter adapter = new InterceptContactListAdapter(this, beans, listType);
				setListAdapter(adapter);
				break;
			case WHITE_LIST:
				List<ISecurityAndPrivacy.BlackListBean> numbers = getWhiteListBeans(true);

				adapter = new InterceptContactListAdapter(this, numbers, listType);
				setListAdapter(adapter);
				break;
		}
	}

	private void bindAddButton() {
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	private void showAddDialog() {
		CustomListDialog listDialog = new CustomListDialog(this, R.layout.slide_audiosel_listview);

		listDialog.setTitle(R.string.actions);
		ArrayAdapter<CharSequence> adapter =
				new ArrayAdapter<CharSequence>(this,
						R.layout.slide_audiosellist_textitem,
						getResources().getStringArray(R.array.add_to_contactlist_actions));
		listDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row 0 is conversations, row 1 is contacts, row 2 is a typed number and row 3 is
				// a typed prefix; both pickers report back through onActivityResult.
				if (which == 0) {
					Intent ent = new Intent(InterceptContactListActivity.this, ConversationContentSearchActivity.class);
					ent.putExtra(BAN_CONTACT_TYEP, listType);
					startActivityForResult(ent, REQUEST_CODE_ADD_CONVERSATION);
				} else if (which == 1) {
					Intent intent = new Intent(InterceptContactListActivity.this, ContactsListActivity.class);
					intent.putExtra("remove_sms_groups_list", true);
					intent.putExtra("return_numbers", true);
					intent.putExtra("ban_location", true);
					// The other list's numbers are put in the shared "cache1" selection before the
					// contacts screen starts, and onDestroy clears them.
					List<String> numbers = getSelectedNumbers();
					SelectionManager.getInstance("cache1").setNumbers(numbers);
					startActivityForResult(intent, REQUEST_CODE_ADD_CONTACTS);
				} else if (which == 2) {
					showInputNumberDialog();
				} else if (which == 3) {
					showPrefixDialog();
				}
			}
		});
		listDialog.show();
	}

	/**
	 * Returns the numbers of the opposite list: on the allow-list screen it reads the block list,
	 * and on the block-list screen it reads the allow list. Null beans and null numbers are
	 * skipped.
	 */
	private List<String> getSelectedNumbers() {
		ArrayList<String> result = new ArrayList<String>();
		List<ISecurityAndPrivacy.BlackListBean> beans = null;
		if (listType == WHITE_LIST) {
			beans = getBlackListBeans(false);
		} else if (listType == BLACK_LIST) {
			beans = getWhiteListBeans(false);
		}
		if (beans != null) {
			for (ISecurityAndPrivacy.BlackListBean bean : beans) {
				if (bean != null && bean.getNumber() != null) {
					result.add(bean.getNumber());
				}
			}
		}
		return result;
	}

	private List<ISecurityAndPrivacy.BlackListBean> getBlackListBeans(boolean fillInfo) {
		ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
		List<ISecurityAndPrivacy.BlackListBean> beans = new ArrayList<ISecurityAndPrivacy.BlackListBean>();
		// When getBlackList returns an array, the result is a fixed-size view of that array; when
		// it returns null, the result is an empty list.
		if (privacy.getBlackList() != null) {
			beans = Arrays.asList(privacy.getBlackList());
		}
		return beans;
	}

	/**
	 * Pairs each allowed number with its type tag by index and labels it as the number followed by
	 * a localized type word. For example, numbers ["1065", "5550100"] with tags ["Prefix"] give
	 * "1065" plus the prefix word and "5550100" plus the number word.
	 */
	private List<ISecurityAndPrivacy.BlackListBean> getWhiteListBeans(boolean fillInfo) {
		List<String> numbers = SmsInterceptionManager.getInstance().getWhitelistNumbers();
		List<String> types = SmsInterceptionManager.getInstance().getWhitelistNames();
		List<ISecurityAndPrivacy.BlackListBean> beans = new ArrayList<ISecurityAndPrivacy.BlackListBean>();
		if (numbers != null) {
			for (int i = 0; i < numbers.size(); i++) {
				String number = numbers.get(i);
				// Recipient supplies the display name stored in the bean.
				Recipient recipient = Recipient.create(number, true);
				String number_type = number;
				// When the tag list is shorter than the number list, the missing tags count as
				// plain numbers.
				if (i >= types.size()) {
					number_type = number_type + getString(R.string.number_type_number);
				} else {
					String type = types.get(i);
					if (type.equals(NUMBER_TYPE_PREFIX)) {
						number_type = number_type + getString(R.string.number_type_prefix);
					} else {
						number_type = number_type + getString(R.string.number_type_number);
					}
				}
				ISecurityAndPrivacy.BlackListBean bean = new ISecurityAndPrivacy.BlackListBean(number, recipient.getName(), number_type);
				beans.add(bean);
			}
		}

		return beans;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from the two pickers are handled, and the result intent must
		// carry a "numbers" string array.
		if ((requestCode == REQUEST_CODE_ADD_CONTACTS || requestCode == REQUEST_CODE_ADD_CONVERSATION)
				&& resultCode == RESULT_OK) {
			switch (listType) {
				case BLACK_LIST:
					ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
					String[] numbers = data.getStringArrayExtra("numbers");
					for (int i = 0; i < numbers.length; i++) {
						String number = numbers[i];
						if (number != null) {
							// Addresses containing "@im.example" are kept as given; all others
							// have separators stripped, so "+1 (555) 010-0000" becomes
							// "+15550100000".
							if (!number.contains("@im.example")) {
								number = PhoneNumberUtils.stripSeparators(number);
							}
							addToBlacklist(privacy, number, NUMBER_TYPE_PHONE);
						}
					}
					// One more "add" broadcast is sent after the loop, on top of those sent for
					// each successful add.
					AppUtil.sendTypedBroadcast(getApplicationContext(),
							"add");
					break;
				case WHITE_LIST:
					numbers = data.getStringArrayExtra("numbers");
					for (int i = 0; i < numbers.length; i++) {
						String number = numbers[i];
						if (number != null) {
							if (!number.contains("@im.example")) {
								number = PhoneNumberUtils.stripSeparators(number);
							}
							addToWhitelist(number, NUMBER_TYPE_PHONE);
						}
					}
					break;
			}
		}
	}

	/**
	 * A number on the allow list triggers a confirmation to move it across. A new number is added
	 * and broadcast. A number that is already blocked only shows a failure toast.
	 */
	private void addToBlacklist(ISecurityAndPrivacy privacy, String number, String type) {
		if (SmsInterceptionManager.getInstance().isWhitelisted(number)) {
			showConflictDialog(privacy, number, type, false);
		} else {
			if (!privacy.isBlocked(number)) {
				privacy.addNumber(number, type);
				AppUtil.sendTypedBroadcast(getApplicationContext(),
						"add");

			} else {
				Toast.makeText(this, R.string.add_to_blacklist_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * toWhitelist gives the direction of the move. On OK the number is removed from its current
	 * list before it is added to the other with the given type, and then "add" is broadcast.
	 * Cancel changes nothing.
	 */
	private void showConflictDialog(final ISecurityAndPrivacy privacy, final String number,
									final String type, final boolean toWhitelist) {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.tip);
		if (toWhitelist) {
			dialog.setMessage(getString(R.string.blacklist_to_whitelist_type, number));
		} else {
			dialog.setMessage(getString(R.string.whitelist_to_blacklist_type, number));
		}
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (toWhitelist) {
							privacy.removeNumber(number);
							SmsInterceptionManager.getInstance().addWhitelistNumber(number, type);
						} else {
							SmsInterceptionManager.getInstance().removeWhitelistNumber(number);
							privacy.addNumber(number, type);
						}
						AppUtil.sendTypedBroadcast(getApplicationContext(),
								"add");
					}
				});
		dialog.show();
	}

	/**
	 * Mirrors addToBlacklist, except that a plain add to the allow list sends no broadcast.
	 */
	private void addToWhitelist(String number, String type) {
		if (ISecurityAndPrivacy.getInstance().isBlocked(number)) {
			showConflictDialog(ISecurityAndPrivacy.getInstance(), number, type, true);

		} else {
			if (!SmsInterceptionManager.getInstance().isWhitelisted(number)) {
				SmsInterceptionManager.getInstance().addWhitelistNumber(number, type);
			} else {
				Toast.makeText(this, R.string.add_to_whitelist_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Nothing happens until an adapter is set; loadList sets one in onCreate, before any listener
	 * is registered.
	 */
	private void updateAdapter(List<ISecurityAndPrivacy.BlackListBean> items) {
		InterceptContactListAdapter adapter =
				(InterceptContactListAdapter) getListAdapter();
		if (adapter != null) {
			adapter.updateItems(items);
			if (listType == BLACK_LIST) {
				emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void showInputNumberDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.input_phone_number);

		View View = LayoutInflater.from(InterceptContactListActivity.this)
				.inflate(R.layout.one_mid_editbox, null);
		final EditText numberEdit = (EditText) View.findViewById(R.id.mid_editbox);
		numberEdit.setSingleLine(true);
		numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		dialog.setCustomView(View);
		dialog.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number = numberEdit.getText().toString();
						// Surrounding spaces are dropped, so blank input shows the hint instead of
						// adding anything.
						number = number.trim();
						if (!TextUtils.isEmpty(number)) {
							switch (listType) {
								case BLACK_LIST:
									ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
									addToBlacklist(privacy, number, NUMBER_TYPE_PHONE);
									break;
								case WHITE_LIST:
									addToWhitelist(number, NUMBER_TYPE_PHONE);
									break;
							}
						} else {
							DialogUtil.showHint(InterceptContactListActivity.this,
									R.string.privatebox_add_private_contact_hint);
						}
					}
				});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
		// The keyboard is requested after show, so that the edit box is attached to the visible
		// dialog.
		AppUtil.showKeyboard(this, numberEdit);
	}

	/**
	 * Unlike the number dialog, the prefix is used untrimmed and is stored with the
	 * NUMBER_TYPE_PREFIX tag; only the body text differs between the two lists.
	 */
	private void showPrefixDialog() {
		String title = getString(R.string.number_prefix_title);
		String body = null;
		if (listType == BLACK_LIST) {
			body = getString(R.string.number_prefix_content);
		} else if (listType == WHITE_LIST) {
			body = getString(R.string.number_prefix_content_for_whitelist);
		}
		DialogUtil.showInputDialog(this, title, body, "",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CustomAlertDialog inputDialog = (CustomAlertDialog) dialog;
						// Reads the edit box from the dialog that DialogUtil built, by its
						// mid_editbox id.
						EditText number = (EditText) inputDialog.findViewById(R.id.mid_editbox);
						String phoneNumber = number.getText().toString();
						if (!TextUtils.isEmpty(phoneNumber)) {
							switch (listType) {
								case BLACK_LIST:
									ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
									addToBlacklist(privacy, phoneNumber, NUMBER_TYPE_PREFIX);
									break;
								case WHITE_LIST:
									addToWhitelist(phoneNumber, NUMBER_TYPE_PREFIX);
									break;
							}
						} else {
							DialogUtil.showHint(InterceptContactListActivity.this, R.string.null_number_prefix_tip);
						}
					}
				});
	}

}
