/*
 * Shows the phone numbers stored by PrivateBoxChecker as a list and lets the user add numbers
 * (from conversations, from the contact picker, or typed in) or remove one. Loading runs on a
 * worker thread that looks up each name through Recipient and posts the rows to the handler. Add
 * and remove requests are also queued on the handler, which starts a ContactImportTask; when the
 * task calls onFinished, the list reloads after 500 ms. Before the contact picker opens, the
 * SelectionManager cache "cache1" is filled with the current numbers; it is cleared after every
 * result and on destroy. With the "hand_add" extra, the picker opens at once, and cancelling it
 * finishes this activity.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicListActivity;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.task.ContactImportTask;
import com.nordelor.coolsms.ui.ConversationContentSearchActivity;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.coolsms.ui.contacts.SelectionManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.preference.notification.PhoneNumberValidator;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class PrivateBoxContactActivity extends BasicListActivity implements ContactImportTask.ContactSaveListener{
    private ImageView addContactButton = null;
    private View emptyView;
    public static final int INTENT_TYPE_ADD_CONTACT = 20;

    public static final int NAME_COL = 0;
    public static final int PHONE_COL = 1;


    public static final int DATA_CHANAG = 1;
    public static final int SHOW_ADD_CONTACT_DIALOG = 2;
    public static final int SHOW_DEL_CONTACT_DIALOG = 3;
    public static final int CONVERSATION_TYPE_ADD_CONTACT=21;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. This lets the worker thread in loadContacts hand its rows to the UI
     * through messages instead of touching views directly.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_CHANAG:
                    // msg.obj is null when the box holds no numbers; setItems(null) then gives
                    // getCount 0 and an empty getNumbers list, so the empty view is shown.
                    adapter.setItems((ArrayList<String[]>) msg.obj);
                    if(adapter.getNumbers() != null && adapter.getNumbers().size()!=0){
                        emptyView.setVisibility(View.GONE);
                    }else {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    break;
                // Adds and removals share startImport and differ only in the isAdd flag passed to
                // ContactImportTask.
                case SHOW_ADD_CONTACT_DIALOG:
                    startImport((ArrayList<String>)msg.obj,true);
                    break;
                case SHOW_DEL_CONTACT_DIALOG:
                    startImport((ArrayList<String>)msg.obj,false);
                    break;
                default:
                    break;
            }
        }
    };

    private ContactAdapter adapter = null;

    /**
     * Looks up and hides the empty view. onCreate calls it before loadContacts, because the
     * DATA_CHANAG handler dereferences emptyView and would fail if the loader's message arrived
     * first.
     */
    private void onPauseGuard() {
        this.emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_box_contact_activity);
        // The adapter must exist before loadContacts posts rows and before the hand_add branch
        // below reads adapter.getNumbers().
        initAdapter();
        addContactButton = (ImageView) findViewById(R.id.contacts_headview_contact);
        addContactButton.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_add_private_contact));
        addContactButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_icon_background_selector));
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionsDialog();
				StatisticsUploader.logEventWithTag("pb_add_contact", null);
            }
        });
        onPauseGuard();
        loadContacts();
        setupListView();
        Intent intent = getIntent();
        // The "hand_add" launch skips the options dialog and goes straight to the contact picker.
        // At this point loadContacts has usually not delivered its rows yet, so getNumbers may
        // still return an empty list.
        if (intent != null && intent.getBooleanExtra("hand_add", false)) {
            Intent contacts = new Intent(this, ContactsListActivity.class);
            contacts.putExtra("remove_go_chat", true);
            contacts.putExtra("return_numbers", true);
            List<String> items = adapter.getNumbers();
            SelectionManager.getInstance("cache1").setNumbers(items);
            startActivityForResult(contacts, INTENT_TYPE_ADD_CONTACT);
        }
    }

    private void initAdapter() {
        adapter = new ContactAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the row's phone number, set in ContactAdapter.getView.
                final String number = (String) v.getTag();
                confirmRemove(number);
				StatisticsUploader.logEventWithTag("pb_remove_contact", null);
            }
        });
        getListView().setAdapter(adapter);
    }

    private void confirmRemove(final String number) {
        DialogUtil.showConfirmDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single number is wrapped in a list so that it uses the same batch path as
                // multi-number adds.
                ArrayList<String> nums = new ArrayList<String>();
                nums.add(number);
                removeContacts(nums);
				StatisticsUploader.logEventWithTag("pb_remove_contact_confirm", null);
            }
        }, null, R.string.alert_delete_title, R.string.alert_delete_contact, R.string.alert_delete_ok, R.string.cancel);

    }

    private void loadContacts() {

        // Each stored number becomes a row {name, number}; for example two stored numbers give two
        // String[2] rows. The name stays null when Recipient.fromNumber returns null, and the item
        // view then shows an empty name.
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> nums = PrivateBoxChecker.getNumbers();
                Message msg = handler.obtainMessage();
                msg.what = DATA_CHANAG;
                // Stays null when the box is empty, which the handler treats as "show the empty
                // view".
                msg.obj = null;
                if (nums != null && nums.size() > 0) {
                    ArrayList<String[]> changedList = new ArrayList<String[]>();
                    for (int i = 0; i < nums.size(); i++) {
                        String num = nums.get(i);
                        String name = null;
                        Recipient r = Recipient.fromNumber(num, true);
                        if (r != null) {
                            name = r.getName();
                        }
                        String[] ns = new String[2];
                        ns[NAME_COL] = name;
                        ns[PHONE_COL] = num;
                        changedList.add(ns);
                    }
                    msg.obj = changedList;
                }
                handler.sendMessage(msg);
            }
        }.start();

    }

    @Override
    protected void setupListView() {
        super.setupListView();
    }

    /**
     * Removal is queued on the handler rather than started inline, so the import task begins after
     * the confirm dialog's click callback has returned.
     */
    private void removeContacts(ArrayList<String> numbers) {
        Message msg = handler.obtainMessage();
        msg.what = SHOW_DEL_CONTACT_DIALOG;
        msg.obj = numbers;
        handler.sendMessage(msg);
    }

    private void showAddByNumberDialog() {

        final CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(getString(R.string.privatebox_handadd_private_contact_title));
        dialog.setCustomView(R.layout.add_private_contact);
        dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                ArrayList<String> list = new ArrayList<String>();
                EditText et = ((EditText) dialog.getCustomView().findViewById(R.id.phone_num));
                String num = et.getText().toString();
                // An invalid entry sets an error on the field and turns off dismiss-on-positive,
                // so the dialog stays open for correction. A number already in the box only shows
                // a toast and leaves the dismiss flag as it was.
                if (PhoneNumberValidator.isValid(num)) {
                    if (PrivateBoxChecker.contains(num) == false) {
                        list.add(num);
                        postAdd(list);
                        // Dismissal is turned back on here because an earlier invalid attempt may
                        // have turned it off.
                        dialog.setDismissOnPositive(true);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.privatebox_phone_had_in),
                            Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (num.trim().length() == 0) {
                        et.setError(getString(R.string.privatebox_phone_num_null));
                    } else {
                        et.setError(getString(R.string.privatebox_phone_num_invalid));
                    }
                    dialog.setDismissOnPositive(false);
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
        // The field is looked up again after show(), and the keyboard is opened on it.
        EditText et = ((EditText) dialog.getCustomView().findViewById(R.id.phone_num));
        AppUtil.showKeyboard(this, et);
    }


    private void showAddOptionsDialog() {
        final CustomListDialog dialog = new CustomListDialog(this, R.layout.slide_audiosel_listview);
        dialog.setTitle(R.string.privatebox_handadd_private_contact_title);

        String[] choices = this.getResources().getStringArray(R.array.add_to_privatebox_contact_actions);

        ArrayAdapter<String> choicesAdapter = new ArrayAdapter<String>(this,
            R.layout.slide_audiosellist_textitem,
            choices);

        dialog.setAdapter(choicesAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface animDialog, int which) {
                // The position of each branch follows the order of the
                // add_to_privatebox_contact_actions string array: 0 is conversations, 1 is the
                // contact picker, and 2 is typed entry.
                if (which == 0) {
                    //add from sms or mms
                    Intent intent = new Intent(PrivateBoxContactActivity.this, ConversationContentSearchActivity.class);
                    startActivityForResult(intent, CONVERSATION_TYPE_ADD_CONTACT);
                    StatisticsUploader.logEventWithTag("pb_add_contact_message", null);
                } else if (which == 1) {
                    //add from contacts
                    Intent contacts = new Intent(PrivateBoxContactActivity.this, ContactsListActivity.class);
                    contacts.putExtra("remove_go_chat", true);
                    contacts.putExtra("return_numbers", true);
                    // The numbers already in the box are handed to the picker through the shared
                    // "cache1" selection; onActivityResult and onDestroy clear it.
                    List<String> items = adapter.getNumbers();
                    SelectionManager.getInstance("cache1").setNumbers(items);
                    startActivityForResult(contacts, INTENT_TYPE_ADD_CONTACT);
                    StatisticsUploader.logEventWithTag("pb_add_contact_contact", null);
                } else if (which == 2) {
                    showAddByNumberDialog();
                    StatisticsUploader.logEventWithTag("pb_add_contact_input", null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Each row is a String[2] indexed by NAME_COL and PHONE_COL. selectMode switches a row between
     * its remove button and a checkbox.
     */
    class ContactAdapter extends BaseAdapter {
        private ArrayList<String[]> items = null;
        private LayoutInflater inflater;
        private boolean selectMode = false;
        private View.OnClickListener clickListener = null;

        public ContactAdapter(Context context, View.OnClickListener l) {
            inflater = LayoutInflater.from(context);
            this.clickListener = l;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // Reuses the recycled row when one is given, and otherwise inflates a new item without
            // attaching it to the parent.
            PrivateBoxContactItem item = (PrivateBoxContactItem) arg1;
            if (item == null) {
                item = (PrivateBoxContactItem) inflater.inflate(R.layout.private_box_contact_item, arg2, false);
            }
            String[] nums = items.get(arg0);
            ImageView button = (ImageView) item.findViewById(R.id.button);
            // The phone number rides on the button tag so that one shared listener can tell which
            // row was tapped.
            button.setTag(nums[PHONE_COL]);
            button.setOnClickListener(clickListener);
            CheckBox check = (CheckBox) item.findViewById(R.id.check);
            if (selectMode) {
                button.setVisibility(View.GONE);
                check.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
            item.bindData(nums[NAME_COL], nums[PHONE_COL]);
            return item;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null instead of throwing when items is unset or the index is past the end.
            if (items != null && arg0 < items.size()) {
                return items.get(arg0);
            } else {
                return null;
            }

        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public void setItems(ArrayList<String[]> models) {
            this.items = models;
            notifyDataSetChanged();
        }

        /**
         * Builds a new list on each call and skips null rows and rows without a phone. It returns
         * an empty list, not null, before any data is loaded.
         */
        public List<String> getNumbers() {
            List<String> numbers = new ArrayList<String>();
            if(items != null){
            	for(String[] item : items){
            		if(item != null && item[PHONE_COL] != null){
            			numbers.add(item[PHONE_COL]);
            		}
            	}
            }
            return numbers;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are filtered by PhoneNumberValidator, but conversation results are only
        // checked for null or empty entries. For example, {"", null, n} keeps only n in the
        // conversation case, and in the picker case keeps n only if it validates.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == INTENT_TYPE_ADD_CONTACT)) {
            String[] numbers = data.getStringArrayExtra("numbers");
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < numbers.length; i++) {
                String number = numbers[i];
                if (number != null && number.length() != 0 && PhoneNumberValidator.isValid(number)) {
                    list.add(number);
                }
            }
            postAdd(list);
        }else if ((resultCode == Activity.RESULT_OK) && (requestCode == CONVERSATION_TYPE_ADD_CONTACT)) {
            String[] numbers = data.getStringArrayExtra("numbers");
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < numbers.length; i++) {
                String number = numbers[i];
                if (number != null && number.length() != 0) {
                    list.add(number);
                }
            }
            postAdd(list);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("hand_add", false)) {
                finish();
            }
        }
        // Runs after every result, whether OK, cancelled or another code, so the selection cache
        // never outlives one picker round.
        SelectionManager.getInstance("cache1").clear();
    }

    private void postAdd(ArrayList<String> numbers) {
        Message msg = handler.obtainMessage();
        msg.what = SHOW_ADD_CONTACT_DIALOG;
        msg.obj = numbers;
        handler.sendMessage(msg);

    }

    /**
     * Null or empty lists start no task, so a picker that returns no usable numbers does nothing.
     */
    private void startImport(ArrayList<String> numbers,boolean isAdd) {
        if (numbers != null && numbers.size() > 0) {
            new ContactImportTask(this, numbers,isAdd,this).execute();
        }
    }

    @Override
    public void onFinished() {
        // Reloads from PrivateBoxChecker 500 ms after the import reports completion.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadContacts();
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cleared here in case the activity is destroyed while the picker is still open.
        SelectionManager.getInstance("cache1").clear();
    }
}
