/*
 * Lists contact groups from GroupsDataCache and lets the user either open a group in GroupMembers
 * or, in batch mode, tick whole groups so that all their numbers are added to or removed from the
 * shared ContactCacheManager. Selection is held as number entries plus a set of selected group
 * names, and refreshGroupSelection with checkHasAllSelected reconciles the names with the entries
 * after every reload or tap. updateBatchMode keeps this screen's batchMode flag in step with the
 * cache mode (0 off, 1 batch) and forces batch off in view mode. When GroupMembers returns a
 * successful result, this screen passes it up and finishes too.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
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

public class GroupsListActivity extends BasicSkinActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String title = "";
    /**
     * Passed to the adapter as its filter mode.
     */
    private int listType;
    private TextView titleView;
    private GroupListAdapter adapter;
    private ListView listView;
    private ImageView backView;
    private ImageButton batchButton;
    private LinearLayout buttonBar;
    private Button submitButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private boolean batchMode = false;
    /**
     * Holds ContactSelection objects and is set only when a load completes; it stays null until
     * then.
     */
    private ArrayList groups;
    public static final int SELECT_REQUEST = 10;
    /**
     * Defaults to -1 when no extra is given, which counts as a non-view mode throughout this
     * class.
     */
    private int mode = -1;

    private Recipient.ConversationChangeListener dataChangeListener = new Recipient.ConversationChangeListener() {
        @Override
        public void onConversationChanged() {
            GroupsListActivity.this.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Acts only on completion. It re-adds the numbers of every group whose name is still selected
     * and whose numbers are all present, then reconciles every group's name with the entries.
     */
    private ContactStatusListener groupLoadListener = new ContactStatusListener() {
        @Override
        public void onStatusChanged(int status, boolean isDone) {
            if (isDone) {
                progressBar.setVisibility(View.GONE);
                groups = GroupsDataCache.getInstance().getGroupNames();
                adapter.setGroups(groups);
                ArrayList temp = ContactCacheManager.getInstance().copySelected();
                for (String name : ((ArrayList<String>) temp)) {
                    for (ContactSelection group : ((ArrayList<ContactSelection>) groups)) {
                        if (name.equals(group.getName()) && checkNeedAllSelected(group)) {
                            addAllSelected(group.getPhoneItems());
                        }
                    }
                }
                refreshGroupSelection();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_list);
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            listType = intent.getIntExtra("type", 0);
            mode = intent.getIntExtra("mode", -1);
            // Batch state starts from the cache mode, so it carries over from whichever screen
            // last set it.
            batchMode = ContactCacheManager.getInstance().getMode() != 0;
        }
        initViews();
        showTitle();
        loadSkin();

        Recipient.addConversationChangeListener(dataChangeListener);
        GroupsDataCache.getInstance().addListener(groupLoadListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Recipient.removeConversationChangeListener(dataChangeListener);
        GroupsDataCache.getInstance().removeListener(groupLoadListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes batch state from the cache mode on each resume, so a toggle made in
        // GroupMembers is shown here on return.
        GroupsDataCache.getInstance().refresh(false);
        adapter.setCheckMode(mode);
        updateBatchMode(
                ContactCacheManager.getInstance().getMode() != 0);
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        backView = (ImageView) findViewById(R.id.back_view);
        titleView = (TextView) findViewById(R.id.contacts_text);
        backView.setOnClickListener(this);
        batchButton = (ImageButton) findViewById(R.id.batch);
        // The batch button is shown unless the screen is in view mode, including when no mode
        // extra was given.
        if (mode != GroupMembers.VIEW_MODE) {
            batchButton.setVisibility(View.VISIBLE);
        }
        batchButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list);
        adapter = new GroupListAdapter(this);
        adapter.setFilterMode(listType);
        adapter.setShowChecks(batchMode);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        submitButton = (Button) findViewById(R.id.submit);
        // Sets the first bar state; updateBatchMode at the end of initViews recomputes it.
        if (ContactCacheManager.getInstance().getCount() == 0) {
            buttonBar.setVisibility(View.GONE);
        } else if (batchMode) {
            buttonBar.setVisibility(View.VISIBLE);
            submitButton.setText(getSubmitLabel(R.string.ok));
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAndFinish();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonBar.setVisibility(View.GONE);
                ContactCacheManager.getInstance().reset();
                // Unlike cancel in GroupMembers, this also clears the selected group names.
                ContactCacheManager.getInstance().clearSelected();
            }
        });

        updateBatchMode(batchMode);
    }

    private String getSubmitLabel(int labelResId) {
        return getString(labelResId) + "(" + ContactCacheManager.getInstance().getCount() + ")";
    }

    private void showTitle() {
        titleView.setText(title);
    }

    /**
     * Clears the selected group names but leaves the number entries, which form the selection the
     * caller receives.
     */
    private void submitAndFinish() {
        setResult(RESULT_OK);
        buttonBar.setVisibility(View.GONE);
        ContactCacheManager.getInstance().clearSelected();
        finish();
    }

    /**
     * Adds each number with contact id -1 and updates the count label; the bar is shown only in
     * batch mode.
     */
    private void addAllSelected(List list) {
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                PhoneContactPair pair = (PhoneContactPair) it.next();
                ContactCacheManager.getInstance()
                        .addEntry(-1L, pair.phone.number, pair.contact.getName());
            }
            this.submitButton.setText(getSubmitLabel(R.string.ok));
            if (batchMode) {
                this.buttonBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Groups with a contact id count of 0 or a null phone list are skipped. The loop stops at the
     * first number missing from the cache and removes the group's name; if none is missing and the
     * name is not selected yet, it is selected.
     */
    public void checkHasAllSelected(ContactSelection group) {
        if (group == null) return;
        int count = group.getContactIdCount();
        if (count != 0) {
            List list = group.getPhoneItems();
            if (list != null) {
                boolean hasNotInSelected = false;
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    PhoneContactPair pair = (PhoneContactPair) it.next();
                    if (!ContactCacheManager.getInstance().containsEntry(-1L, pair.phone.number)) {
                        hasNotInSelected = true;
                        ContactCacheManager.getInstance().removeSelected(group.getName());
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                if ((!hasNotInSelected) && (!ContactCacheManager.getInstance()
                        .getSelected()
                        .contains(group.getName()))) {
                    ContactCacheManager.getInstance().selectKey(group.getName());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true only when the phone list is non-null and every number in it is in the cache, so
     * an empty list returns true and a null list false.
     */
    public boolean checkNeedAllSelected(ContactSelection group) {
        if (group == null) return false;
        List list = group.getPhoneItems();
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                PhoneContactPair pair = (PhoneContactPair) it.next();
                if (!ContactCacheManager.getInstance().containsEntry(-1L, pair.phone.number))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reverses addAllSelected through updateEntry and hides the bar once the count reaches 0.
     */
    public void updateAllUnSelected(List list) {
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                PhoneContactPair pair = (PhoneContactPair) it.next();
                ContactCacheManager.getInstance()
                        .updateEntry(-1L, pair.phone.number, pair.contact.getName());
            }
            this.submitButton.setText(getSubmitLabel(R.string.ok));
            if (ContactCacheManager.getInstance().getCount() == 0) {
                this.buttonBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_view) {
            super.onBackPressed();
        } else if (id == R.id.batch) {
            // Flips both the local flag and the cache mode, and updateBatchMode then applies the
            // view-mode override.
            batchMode = !batchMode;
            ContactCacheManager.getInstance()
                    .setMode(batchMode ? 1 : 0);
            updateBatchMode(batchMode);
            adapter.setShowChecks(batchMode);
        }
    }

    // Batch mode stays off in view mode, and the adapter and bar follow the effective state.
    private void updateBatchMode(boolean isBatchMode) {
        // For example, VIEW_MODE with isBatchMode true gives false, so check marks and the bar
        // stay hidden.
        boolean bool = (mode != GroupMembers.VIEW_MODE) && isBatchMode;
        batchMode = bool;
        adapter.setShowChecks(bool);
        if ((!bool) || (ContactCacheManager.getInstance().getCount() == 0)) {
            buttonBar.setVisibility(View.GONE);
        } else {
            submitButton.setText(getSubmitLabel(R.string.ok));
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back clears the selected group names, as submitAndFinish does.
        buttonBar.setVisibility(View.GONE);
        ContactCacheManager.getInstance().clearSelected();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Items are either a Recipient, which opens SMS compose for its number right away, or a
        // ContactSelection group.
        Object obj = adapter.getItem(position);
        if ((obj instanceof Recipient)) {
            String number = ((Recipient) obj).getNumber();
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setPackage(getApplicationContext().getPackageName());
            if (PrivateBoxChecker.isPrivate(number)) {
                intent.putExtra("from_privacy_bar", true);
                intent.putExtra("dbSrc", 1);
            }
            intent.setData(Uri.parse("smsto:" + number));
            intent.setFlags(268435456);
            startActivity(intent);
            return;
        }
        // Outside batch mode a tap opens the group's members. View mode just starts the screen;
        // other modes wait for a result under request code 10, the value of SELECT_REQUEST.
        if (!batchMode) {
            ContactSelection group = (ContactSelection) obj;
            Intent intent = new Intent(this, GroupMembers.class);
            intent.putExtra("groupName", group.getName());
            intent.putExtra("mode", this.mode);
            if (this.mode == GroupMembers.VIEW_MODE) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, 10);
            }
        } else if (batchMode) {
            // In batch mode a tap toggles the group name together with all its numbers.
            ContactSelection group = (ContactSelection) obj;
            if (!ContactCacheManager.getInstance().getSelected().contains(group.getName())) {
                ContactCacheManager.getInstance().selectKey(group.getName());
                addAllSelected(group.getPhoneItems());
                adapter.notifyDataSetChanged();
            } else {
                ContactCacheManager.getInstance().removeSelected(group.getName());
                updateAllUnSelected(group.getPhoneItems());
                adapter.notifyDataSetChanged();
            }
            // Groups can share numbers, so every group is rechecked; deselecting one group can
            // remove another group's name if they share a number.
            refreshGroupSelection();
        }
    }

    private void refreshGroupSelection() {
        if (groups != null) {
            for (Iterator it = groups.iterator(); it.hasNext(); ) {
                ContactSelection group = (ContactSelection) it.next();
                // Groups with no phone items are skipped.
                if (group.getPhoneItems().size() != 0) {
                    checkHasAllSelected(group);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 matches the request made in onItemClick; the selection result is
        // forwarded unchanged and this screen closes.
        if ((requestCode == 10) && (resultCode == -1)) {
            setResult(-1, data);
            finish();
        }
    }

    public void loadSkin() {
        findViewById(R.id.main).setBackgroundDrawable(
                ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_main_screen_bg));
        findViewById(R.id.title_bar)
                .setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_top_panel));
        listView.setBackgroundDrawable(
                ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_inbox_bg_default));

        titleView.setTextColor(
                ThemeManager.getInstance().getColorStateList(R.color.cooltheme_title_text_color));
        if (backView.getVisibility() == View.VISIBLE) {
            backView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_top_back_icon));
            backView.setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_icon_background_selector));
            batchButton.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_batch));
            batchButton.setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_icon_background_selector));
        }
        loadSkinChild();
        loadBottomBarSkin();
    }

    public void loadSkinChild() {
        ThemeManager tm = ThemeManager.getInstance();

        tm.preloadBitmap(R.drawable.cooltheme_list_divider_go);
        // The list is drawn without dividers; only the name colour is themed on the adapter.
        this.listView.setDivider(null);
        ColorStateList nameColor =
                tm.getColorStateList(R.color.cooltheme_contact_list_name_color);
        this.adapter.setNameColor(nameColor);
        this.adapter.notifyDataSetChanged();
    }

    private void loadBottomBarSkin() {
        if (buttonBar != null) {
            buttonBar.setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_bar_background));
            submitButton.setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            cancelButton.setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            findViewById(R.id.divider).setBackgroundDrawable(
                    ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_divider_bg));
        }
    }
}
