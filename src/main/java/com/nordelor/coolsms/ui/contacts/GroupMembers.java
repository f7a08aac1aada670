/*
 * Shows the phone numbers of one named contact group, and depending on the "mode" intent extra
 * either opens an SMS compose screen for a tapped number or records picks in the shared
 * ContactCacheManager singleton. onCreate builds the views and registers two listeners, and
 * onStart re-reads the group name and mode and asks GroupsDataCache to refresh. The cache's status
 * callback then looks the group up by name and feeds its phone items to the adapter.
 * ContactCacheManager holds the selection, and its mode (0 for a single pick, nonzero for batch)
 * decides whether a tap finishes the screen at once or adds to a running count shown on the submit
 * button.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactSelection;
import com.nordelor.coolsms.contact.ContactStatusListener;
import com.nordelor.coolsms.contact.GroupsDataCache;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupMembers extends BasicSkinActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set when the whole group was selected; groupLoadListener checks it after every reload so
     * that members arriving in a later load are also added.
     */
    private boolean allSelected = false;
    private ListView listView;
    private ContactNumberAdapter adapter;
    /**
     * Raw list of PhoneContactPair items, replaced on each cache callback; it stays null until the
     * first callback arrives.
     */
    private List members;
    private ImageView backView;
    private ImageView batchAllView;
    private TextView subjectView;
    private ProgressBar progressBar;
    private LinearLayout buttonBar;
    private Button submitButton;
    private Button cancelButton;
    private String groupName;
    private ContactSelection group;
    /**
     * Read in onCreate with default -1 and read again in bindData with default VIEW_MODE, so
     * initViews sees the onCreate value.
     */
    private int mode;
    /**
     * In VIEW_MODE a tap sends an SMS, in SELECT_NUMBER_MODE a tap toggles the number, and
     * onItemClick ignores taps in any other mode, SELECT_PERSON_MODE included.
     */
    public static final int VIEW_MODE = 0;
    public static final int SELECT_PERSON_MODE = 1;
    public static final int SELECT_NUMBER_MODE = 2;

    /**
     * Redraws the rows whenever Recipient reports a conversation change.
     */
    private Recipient.ConversationChangeListener dataChangeListener = new Recipient.ConversationChangeListener() {
        @Override public void onConversationChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs on every status change, not only on completion, so a partly loaded group is shown while
     * the progress bar stays visible. A group name the cache does not know yields an empty list.
     */
    private ContactStatusListener groupLoadListener = new ContactStatusListener() {
        @Override public void onStatusChanged(int status, boolean isDone) {
            group = GroupsDataCache.getInstance().getGroup(groupName);
            members = group != null ? group.getPhoneItems() : new ArrayList();
            adapter.setItems(members);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(isDone ? View.GONE : View.VISIBLE);
            // Re-adds every member after a reload so an earlier select-all also covers numbers
            // that were not loaded yet.
            if (allSelected) {
                updateAllSelected();
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        Intent intent = getIntent();
        if (intent != null) {
            // Read before initViews so the batch icon can be hidden in view mode; a missing extra
            // gives -1, which is not VIEW_MODE, so the icon stays visible.
            mode = intent.getIntExtra("mode", -1);
        }
        initViews();
        loadSkin();
        Recipient.addConversationChangeListener(dataChangeListener);
        GroupsDataCache.getInstance().addListener(groupLoadListener);
    }

    /**
     * Shows the bar only when asked to and at least one entry is selected; for example, show=true
     * with a count of 0 still hides it.
     */
    private void updateButtonBar(boolean show) {
        if (show && ContactCacheManager.getInstance().getCount() != 0) {
            submitButton.setText(getSubmitLabel(R.string.ok));
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            buttonBar.setVisibility(View.GONE);
        }
    }

    // The label always uses R.string.ok, followed by the number of selected entries.
    private String getSubmitLabel(int labelResId) {
        return getString(R.string.ok) + "(" + ContactCacheManager.getInstance().getCount() + ")";
    }

    public void loadSkin() {
        findViewById(R.id.main).setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_main_screen_bg));
        findViewById(R.id.title_bar).setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_top_panel));
        listView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_inbox_bg_default));
        subjectView.setTextColor(ThemeManager.getInstance().getColorStateList(R.color.cooltheme_title_text_color));
        // Themed icons are applied only while the back view is visible.
        if (backView.getVisibility() == View.VISIBLE) {
            backView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_top_back_icon));
            backView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_icon_background_selector));
            batchAllView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_batch));
            batchAllView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_icon_background_selector));
        }
        loadSkinChild();
        loadBottomBarSkin();
    }

    private void loadBottomBarSkin() {
        if (buttonBar != null) {
            buttonBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_bar_background));
            submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            findViewById(R.id.divider).setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_divider_bg));
        }
    }

    private void initViews() {
        batchAllView = (ImageView) findViewById(R.id.batch_all);
        if (mode == VIEW_MODE) {
            batchAllView.setVisibility(View.GONE);
        }
        batchAllView.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new ContactNumberAdapter(this);
        // Check marks are drawn inverted while the cache is in single-pick mode (0).
        adapter.setCheckInverted(ContactCacheManager.getInstance().getMode() == 0);
        listView.setAdapter(adapter);

        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        submitButton = (Button) findViewById(R.id.submit);
        // Sets the first bar state from the count; the updateButtonBar call below then recomputes
        // it from the cache mode.
        if (ContactCacheManager.getInstance().getCount() == 0) {
            buttonBar.setVisibility(View.GONE);
        } else if (ContactCacheManager.getInstance().getMode() != 0 &&
            ContactCacheManager.getInstance().getCount() != 0) {
            buttonBar.setVisibility(View.VISIBLE);
            submitButton.setText(getSubmitLabel(R.string.ok));
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submitAndFinish();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                buttonBar.setVisibility(View.GONE);
                // Cancel also clears allSelected so that a later reload does not re-add the whole
                // group.
                ContactCacheManager.getInstance().reset();
                allSelected = false;
            }
        });

        // In single-pick mode the bar is hidden even when entries already exist.
        updateButtonBar(ContactCacheManager.getInstance().getMode() != 0);

        subjectView = (TextView) findViewById(R.id.subject);
        backView = (ImageView) findViewById(R.id.back_view);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * The RESULT_OK set here is what GroupsListActivity checks in onActivityResult before
     * finishing itself too.
     */
    private void submitAndFinish() {
        setResult(RESULT_OK);
        buttonBar.setVisibility(View.GONE);
        allSelected = false;
        finish();
    }

    @Override public void onBackPressed() {
        buttonBar.setVisibility(View.GONE);
        allSelected = false;
        finish();
        super.onBackPressed();
    }

    /**
     * Adds every loaded member with contact id -1, so entries are keyed by number alone; it does
     * nothing before members is loaded.
     */
    public void updateAllSelected() {
        if (members != null) {
            Iterator it = members.iterator();
            while (it.hasNext()) {
                PhoneContactPair pair = (PhoneContactPair) it.next();
                ContactCacheManager.getInstance().addEntry(-1L, pair.phone.number, pair.contact.getName());
            }
            allSelected = true;
            submitButton.setText(getSubmitLabel(R.string.ok));
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses updateEntry, the same call handleSelection makes to deselect a single number.
     */
    public void updateAllUnSelected() {
        for (Iterator it = members.iterator(); it.hasNext(); ) {
            PhoneContactPair pair = (PhoneContactPair) it.next();
            ContactCacheManager.getInstance().updateEntry(-1L, pair.phone.number, pair.contact.getName());
        }
        allSelected = false;
    }

    /**
     * Keeps this group's name in the cache's selected set in step with its numbers. For example,
     * with 3 members and only 2 in the cache the name is removed; tapping the third adds it, and
     * GroupsListActivity reads that name to tick the group.
     */
    public void checkHasSelectedAll() {
        for (Iterator it = members.iterator(); it.hasNext();) {
            PhoneContactPair pair = (PhoneContactPair) it.next();
            if (!ContactCacheManager.getInstance().containsEntry(-1L, pair.phone.number)) {
                ContactCacheManager.getInstance().removeSelected(this.groupName);
                return;
            }
        }
        if (!ContactCacheManager.getInstance().getSelected().contains(this.groupName)) {
            ContactCacheManager.getInstance().selectKey(this.groupName);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs on each start, so returning to the screen re-reads the intent and refreshes the
        // cache.
        bindData();
    }

    public void bindData() {
        Intent intent = getIntent();
        this.mode = intent.getIntExtra("mode", VIEW_MODE);
        this.groupName = intent.getStringExtra("groupName");
        subjectView.setText(groupName);

        adapter.setMode(mode);
        // members is filled only by groupLoadListener, so the list stays empty until the cache
        // reports a status.
        GroupsDataCache.getInstance().refresh(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.batch_all) {
            // Flips the cache between single pick (0) and batch (1). Leaving batch hides the bar,
            // entering it shows the bar if entries exist, and the check inversion follows the new
            // mode.
            boolean selecting = ContactCacheManager.getInstance().getMode() != 0;
            ContactCacheManager.getInstance().setMode(selecting ? 0 : 1);
            adapter.setCheckInverted(selecting);
            updateButtonBar(!selecting);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
        // SELECT_NUMBER_MODE toggles by whether the number is already in the cache; any other
        // non-view mode does nothing on a tap.
        if (mode == VIEW_MODE) {
            PhoneContactPair pair = adapter.getContactItem(position);
            ContactDataItem.PhoneNumber phone = pair.phone;
            sendSms(new String[] { phone.number });
        } else {
            if (mode == SELECT_NUMBER_MODE) {
                PhoneContactPair pair = adapter.getContactItem(position);
                ContactDataItem.PhoneNumber phone = pair.phone;
                ContactDataItem contact = pair.contact;
                handleSelection(-1L, phone.number, contact.getName(),
                        !ContactCacheManager.getInstance().containsEntry(-1L, phone.number));
            }
        }
    }

    /**
     * In single-pick mode a selection is added and the screen finishes at once. In batch mode the
     * entry is added, the group's complete flag is rechecked and the count label is updated. A
     * deselection always clears the group's name, because the group can no longer be complete, and
     * the bar is hidden once the count reaches 0.
     */
    private void handleSelection(long contactId, String number, String name, boolean selected) {
        if (selected) {
            if (ContactCacheManager.getInstance().getMode() == 0) {
                ContactCacheManager.getInstance().addEntry(contactId, number, name);
                submitAndFinish();
                return;
            }
            ContactCacheManager.getInstance().addEntry(contactId, number, name);
            checkHasSelectedAll();
            submitButton.setText(getSubmitLabel(R.string.ok));
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            ContactCacheManager.getInstance().updateEntry(contactId, number, name);
            ContactCacheManager.getInstance().removeSelected(this.groupName);
            submitButton.setText(getSubmitLabel(R.string.ok));
            if (ContactCacheManager.getInstance().getCount() == 0) {
                buttonBar.setVisibility(View.GONE);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The intent is limited to this app's package. One number is checked against the private box
     * and gets the privacy extras; several are joined with a trailing ';', for example
     * {"123","456"} gives "smsto:123;456;" with no privacy extras.
     */
    private void sendSms(String[] numbers) {
        Intent smsIntent = new Intent("android.intent.action.SENDTO");
        smsIntent.setPackage(getPackageName());
        String target = "";
        if (numbers.length == 1) {
            target = numbers[0];
            if (PrivateBoxChecker.isPrivate(target)) {
                smsIntent.putExtra("from_privacy_bar", true);
                smsIntent.putExtra("dbSrc", 1);
            }
        } else {
            for (int i = 0; i < numbers.length; i++) {
                target = target + numbers[i] + ";";
            }
        }
        Uri uri = Uri.parse("smsto:" + target);
        smsIntent.setData(uri);
        startActivity(smsIntent);
    }

    public void loadSkinChild() {
        ThemeManager tm = ThemeManager.getInstance();

        tm.preloadBitmap(R.drawable.cooltheme_list_divider_go);
        // The list is drawn without dividers.
        listView.setDivider(null);
        ColorStateList nameColor = tm.getColorStateList(R.color.cooltheme_contact_list_name_color);
        ColorStateList phoneColor = tm.getColorStateList(R.color.cooltheme_contact_list_number_color);
        ColorStateList pinnedColor = tm.getColorStateList(R.color.cooltheme_pinned_header_text_color);
        adapter.setColors(nameColor, phoneColor, pinnedColor);
        adapter.notifyDataSetChanged();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        Recipient.removeConversationChangeListener(dataChangeListener);
        GroupsDataCache.getInstance().removeListener(groupLoadListener);
    }

    @Override protected void onStop() {
        super.onStop();
        // Adapter listeners are released on stop; the listeners registered in onCreate are removed
        // only in onDestroy.
        if (this.adapter != null)
            this.adapter.releaseListeners();
    }
}
