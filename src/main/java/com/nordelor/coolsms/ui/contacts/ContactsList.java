/*
 * Shows the phone's contacts or groups in one list that can be searched and jumped through by
 * letter, and handles taps on it. setMode decides the layout: modes 1 and 3 use a ContactsAdapter,
 * and every other mode uses a ContactListAdapter. setupAdapter sets one of the two adapter fields
 * and nulls the other, and most methods branch on which one is set. Data comes in through three
 * listeners that init registers and onDestroy removes: the contact cache fills the list through
 * updateContactsData, the group cache builds a short list of the five contacts with the most
 * messages and records them in the selection caches, and conversation changes redraw the rows.
 * Search text, ruler touches, taps and activity results then filter the list, scroll it or act on
 * the chosen entry.
 */
package com.nordelor.coolsms.ui.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactDataListener;
import com.nordelor.coolsms.contact.ContactIntentLauncher;
import com.nordelor.coolsms.contact.GroupsDataCache;
import com.nordelor.coolsms.contact.GroupsDataCache2;
import com.nordelor.coolsms.data.MarketLinks;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.ui.LetterToast;
import com.nordelor.coolsms.ui.RulerView;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.util.ResourceReleaser;
import com.nordelor.coolsms.util.search.ContactSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsList extends FrameLayout implements MenuItem.OnMenuItemClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, RulerView.OnRulerChangeListener, ContactsPage {

    /**
     * Starts at -1 so that the first setMode call, whatever its value, sees a change and builds an
     * adapter.
     */
    private int mode = -1;
    private ProgressBar progressBar;
    /**
     * Filled by updateContactsData from the contact cache, and used by doSearch as the unfiltered
     * source. allContacts is set only while the contact adapter is active, and allGroups only
     * while the group adapter is active.
     */
    private List allContacts, allGroups;
    private List searchResults, groupSearchResults;
    /**
     * Read only by updateContactsData, where it is checked together with hasContacts before the
     * empty-state view is shown.
     */
    private ArrayList cachedContacts;
    private Activity activity;
    private Looper looper;
    private RulerView rulerView;
    private PinnedHeaderListView listView;
    private LetterToast letterToast;
    private ContactsAdapter contactAdapter;
    private ContactListAdapter groupAdapter;
    private ContactSelectionListener selectionListener;
    private TextView sectionHeader;
    private SmsContactsView parentView;


    /**
     * Set true once the group listener has produced a non-empty list of frequent contacts. While
     * it is true, updateContactsData will not show the empty-state view.
     */
    private boolean hasContacts = false;

    private TimedProgressDialog loadingDialog;

    public static final String STRING_SHOW_FREE_FRIEND = "show_free_friend";
    public static final String STRING_SHOW_COOLSMS_TEAM = "show_coolsms_team";

    /**
     * Request code whose result carries a "result" array of picked recipients, handled in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_CONTACTS_FOR_CREATE_GROUP = 0x201;

    /**
     * The context is cast to Activity, so only an Activity may be passed in. init registers cache
     * listeners that stay until onDestroy removes them.
     */
    public ContactsList(Context context, SmsContactsView parentView) {
        super(context);
        this.parentView = parentView;
        activity = (Activity) context;
        init();
    }

    /**
     * Pulls the latest data from the contact cache into whichever adapter is active, then sets the
     * ruler and the empty-state view. In contact mode the local allgroups stays null, and in group
     * mode the local allContacts stays null, so only the active kind of data decides the outcome.
     * For example, in group mode with no phone entries and hasContacts true, the ruler is hidden
     * but the empty view stays hidden. The spinner is hidden on every path.
     */
    public void updateContactsData() {
        List allgroups = null;
        List allContacts = null;
        if (contactAdapter != null) {
            allContacts = ContactCacheManager2.getInstance().getContactCache().getContacts();
            this.allContacts = allContacts;
            contactAdapter.setContacts(allContacts);
        } else if (groupAdapter != null) {
            // This chained assignment updates both the local and the field, so a later doSearch
            // filters the new group list.
            allgroups = allGroups = ContactCacheManager2.getInstance().getContactCache().getPhoneEntries();
            groupAdapter.setContacts(allGroups);
        }
        if (allgroups == null || allgroups.size() == 0) {
            if (allContacts == null || allContacts.size() == 0) {
                rulerView.setVisibility(INVISIBLE);
                if ((cachedContacts == null || cachedContacts.isEmpty())
                        && hasContacts == false) {
                    showEmptyView(true, false);
                }
            } else {
                // 0 is View.VISIBLE.
                rulerView.setVisibility(0);
                showEmptyView(false, false);
            }
        } else {
            rulerView.setVisibility(0);
            showEmptyView(false, false);
        }
        progressBar.setVisibility(GONE);
    }

    /**
     * The views are built before any listener is registered, because every listener callback ends
     * up in updateContactsData, and that method uses rulerView and progressBar.
     */
    private void init() {
        initViews();
        ContactCacheManager2.getInstance().getContactCache().addListener(friendsLoadListener);
        GroupsDataCache2.getInstance().addListener(contactsLoadListener);
        Recipient.addConversationListener(conversationListener);
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        // Inflates the layout with attachToRoot set to true, so the findViewById calls below
        // search this layout.
        LayoutInflater.from(activity).inflate(R.layout.contacts_list, this, true);
        rulerView = (RulerView) findViewById(R.id.ruler);
        rulerView.setVisibility(View.INVISIBLE);
        rulerView.setListener(this);

        // The letter toast is attached to the window's decor view, so it can float over the whole
        // screen and not only over this list.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        letterToast = new LetterToast(R.layout.letter_toast, activity, root);

        listView = (PinnedHeaderListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        // The header is inflated with the list as its layout parent, so it gets the right layout
        // params, but it is not added to the list. The list draws it as its pinned header.
        sectionHeader = (TextView) LayoutInflater.from(activity).inflate(R.layout.list_section, listView, false);
        listView.setPinnedHeaderView(sectionHeader);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    public void onSearch(String searchText) {
        doSearch(searchText);
    }

    /**
     * The ruler is shown only for empty or null text and is GONE while a filter is active. If both
     * allContacts and contactAdapter are set, the contact list is filtered. Only otherwise are the
     * groups filtered. The group adapter is also told whether it is in search mode. With search
     * set to true, showEmptyView shows only the title, not the longer message.
     */
    public void doSearch(String searchText) {
        boolean fullList = TextUtils.isEmpty(searchText);
        if (fullList) {
            if (rulerView != null) {
                rulerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (rulerView != null) {
                rulerView.setVisibility(View.GONE);
            }
        }
        if (allContacts != null && contactAdapter != null) {
            searchResults = ContactSearcher.search(allContacts, searchText);
            contactAdapter.setContacts(searchResults);
            if (searchResults == null || searchResults.size() == 0) {
                showEmptyView(true, true);
            } else {
                showEmptyView(false, true);
            }

            if (searchResults == null || searchResults.size() == 0) {
                showEmptyView(true, true);
            } else {
                showEmptyView(false, true);
            }
        } else {
            if (allGroups != null && groupAdapter != null) {
                groupSearchResults = ContactSearcher.search(allGroups, searchText);
                groupAdapter.setSearchMode(!fullList);
                groupAdapter.setContacts(groupSearchResults);
                if (groupSearchResults == null || groupSearchResults.size() == 0) {
                    showEmptyView(true, true);
                } else {
                    showEmptyView(false, true);
                }

                if (groupSearchResults == null || groupSearchResults.size() == 0) {
                    showEmptyView(true, true);
                } else {
                    showEmptyView(false, true);
                }
            }
        }
    }

    /**
     * Jumps the list to the section that was touched on the ruler, after hiding the keyboard and
     * flashing the letter. In modes 0 and 2, the section index from the group adapter is shifted
     * by its section offset. A negative index means the label is missing, and the method returns
     * without scrolling. In mode 1 the contact adapter gives the position directly. In any other
     * mode the index stays 0. List header views are added last. For example, section 3 with offset
     * 2 and one header scrolls to position 6.
     */
    @Override
    public void onRulerChange(int index, String rulerText, int count) {
        if (parentView != null) {
            parentView.hideSoftInput();
        }

        letterToast.show(rulerText);
        if ("↑".equalsIgnoreCase(rulerText)) {
            listView.setSelection(0);
        } else {
            int itemIndex = 0;
            switch (mode) {
                case 0:
                case 2: {
                    itemIndex = groupAdapter.getSectionForLabel(rulerText);
                    if (itemIndex < 0) {
                        return;
                    }
                    itemIndex += groupAdapter.getSectionOffset();
                }
                break;
                case 1: {
                    itemIndex = contactAdapter.findSectionPosition(rulerText);
                }
                break;
            }
            itemIndex += listView.getHeaderViewsCount();
            listView.setSelection(itemIndex);
        }
    }

    /**
     * Opens an SMS compose screen for the given number through an ACTION_SENDTO intent limited to
     * this app's own package. Private numbers get the privacy extras, and taps that come from a
     * contact entry get the "form_contact" flag. If no activity matches, the exception is caught
     * and nothing happens.
     */
    private void startConversation(String contacts, boolean isContact) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setPackage(activity.getPackageName());
        if (PrivateBoxChecker.isPrivateNumber(contacts)) {
            intent.putExtra("from_privacy_bar", true);
            intent.putExtra("dbSrc", 1);
        }
        if (isContact) {
            intent.putExtra("form_contact", true);
        }
        Uri msgSenToUri = Uri.parse("smsto:" + contacts);
        intent.setData(msgSenToUri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
        }
    }

    private void startConversation(String contacts) {
        startConversation(contacts, false);
    }

    /**
     * Reports a selection (check true) or deselection to the listener, then redraws the active
     * adapter so its check marks match. Nothing happens if no listener is set.
     */
    private void notifyContactSelection(final long contactId, String numer, String name, boolean check) {
        if (selectionListener != null) {
            if (check) {
                selectionListener.OnContactsSelected(contactId, numer, name);
            } else {
                selectionListener.OnContactsUnselected(contactId, numer, name);
            }
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            } else {
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * selectionListener is used here without a null check, so setOnContactsSelectedListener must
     * be called before the page is first shown. The current mode is passed to the group adapter
     * again before it redraws.
     */
    @Override
    public void onShow() {
        letterToast.setActive(true);
        selectionListener.onContactsSelectedChanged();
        if (groupAdapter != null) {
            groupAdapter.setMode(mode);
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does the same group-adapter refresh as onShow, but without activating the toast or notifying
     * the listener.
     */
    @Override
    public void uploadShow() {
        if (groupAdapter != null) {
            groupAdapter.setMode(mode);
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stopShow() {
    }

    @Override
    public void onDismiss() {
        letterToast.getController().setActive(false);
    }

    /**
     * Acts only on a real change. The field is assigned before setupAdapter runs, because
     * setupAdapter picks the adapter type from this.mode and not from its argument.
     */
    @Override
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            setupAdapter(mode);
            resetModeCaches();
        }
    }

    /**
     * Group modes 0 and 2 also refresh the group cache. Every mode restarts contact loading, and
     * the results come back through friendsLoadListener into updateContactsData.
     */
    private void resetModeCaches() {
        switch (mode) {
            case 0:
            case 2:
                GroupsDataCache.getInstance().refresh(false);

                break;
            default:
                break;
        }
        ContactCacheManager2.getInstance().getContactCache().startLoading(false);
    }

    /**
     * After this runs, exactly one of contactAdapter and groupAdapter is non-null. Modes 1 and 3
     * get a ContactsAdapter, and mode 3 also takes primary mode from ContactCacheManager. Every
     * other mode gets a group adapter. The saved skin is applied again at the end so that the new
     * adapter gets the theme colors.
     */
    private void setupAdapter(int mode) {
        if (this.mode == 1) {
            contactAdapter = new ContactsAdapter(activity);
            contactAdapter.setCheckMode(mode);
            listView.setAdapter(contactAdapter);
            groupAdapter = null;
        } else if (this.mode == 3) {
            contactAdapter = new ContactsAdapter(activity);
            contactAdapter.setCheckMode(mode);
            contactAdapter
                    .setPrimaryMode(ContactCacheManager.getInstance().getMode() == 0);
            listView.setAdapter(contactAdapter);
            groupAdapter = null;
        } else {
            groupAdapter = new ContactListAdapter(activity);
            groupAdapter.setMode(mode);
            groupAdapter
                    .setPrimaryMode(ContactCacheManager.getInstance().getMode() == 0);
            listView.setAdapter(groupAdapter);
            contactAdapter = null;
        }
        loadSkin(darkSkin);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (parentView != null) {
            parentView.hideSoftInput();
        }
    }

    /**
     * Lets the pinned header follow the first visible row so that it shows the current section.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void openOrCloseOptionMenu() {
    }

    /**
     * Quits the looper if one is set, and returns false in every case.
     */
    @Override
    public boolean processBackPressed() {
        if (looper != null) {
            looper.quit();
        }
        return false;
    }

    @Override
    public void setOnContactsSelectedListener(ContactSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Reads nothing from the bundle. A non-null bundle only makes the active adapter reload its
     * primary mode from ContactCacheManager.
     */
    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            if (groupAdapter != null) {
                groupAdapter.setPrimaryMode(ContactCacheManager.getInstance().getMode() == 0);
            }

            if (contactAdapter != null) {
                contactAdapter.setPrimaryMode(ContactCacheManager.getInstance().getMode() == 0);
            }
        }
    }

    /**
     * Handles menu item 100 only, and returns false in every case. Only positions above
     * headerCount (1) are used, and 2 is subtracted to get the adapter index. For example, list
     * position 5 opens adapter item 3.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 100:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info.position > headerCount) {
                    int pos = info.position - 2;
                    ContactDataItem contact = null;
                    if (contactAdapter != null) {
                        contact = contactAdapter.getContactItem(pos);
                    } else if (groupAdapter != null) {
                        PhoneContactPair pair = (PhoneContactPair) groupAdapter.getItem(pos);
                        contact = pair.contact;
                    }
                    openConversation(contact);
                }
                break;
        }

        return false;
    }

    /**
     * Builds a Recipient from the contact's first phone number. A null contact is ignored.
     */
    private void openConversation(ContactDataItem contact) {
        if (contact != null) {
            Recipient recipient = Recipient.get(contact.getFirstPhone().number, true);
            ContactIntentLauncher.openContact(activity, recipient);
        }
    }


    private int headerCount = 1;

    /**
     * Removes the three listeners that init registered. If this is not called, the caches keep a
     * reference to this view.
     */
    @Override
    public void onDestroy() {
        Recipient.removeConversationListener(conversationListener);
        ContactCacheManager2.getInstance().getContactCache().removeListener(friendsLoadListener);
        GroupsDataCache2.getInstance().removeListener(contactsLoadListener);
    }

    /**
     * Holds the result of the last contact-cache callback. The group listener checks it before
     * replaying that callback.
     */
    private boolean friendsLoaded = false;
    private ContactDataListener friendsLoadListener = new ContactDataListener() {

        @Override
        public void onDataChanged(boolean result) {
            friendsLoaded = result;
            updateContactsData();
        }
    };

    private boolean contactsLoaded = false;
    /**
     * Runs when the group cache changes. It sorts the cached groups by message count and trims
     * them to five, then expands them into phone/contact pairs. Each pair is added to the "cache4"
     * selection with id -1, and the whole batch is added to "cache1". The pairs are then shown as
     * the group adapter's search results. Once both caches have reported success, the contact
     * callback is replayed so that updateContactsData sees both. Last, the selection listener is
     * notified, so it must already be set.
     */
    private ContactDataListener contactsLoadListener = new ContactDataListener() {

        @Override
        public void onDataChanged(boolean result) {
            contactsLoaded = result;
            ArrayList groups = GroupsDataCache2.getInstance().getGroups();
            Collections.sort(groups, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByMessageCount((ContactDataItem) o1, (ContactDataItem) o2);
                }

                public int compareByMessageCount(ContactDataItem o1, ContactDataItem o2) {
                    // A null item sorts first; otherwise a higher count comes first, and equal
                    // counts (or two nulls) keep their order. Counts 3, 9, 5 end up as 9, 5, 3.
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 != null && o1.getMessageCount() > o2.getMessageCount()) {
                        return -1;
                    }
                    if (o2 != null && o1.getMessageCount() == o2.getMessageCount()) {
                        return 0;
                    }
                    return 1;
                }
            });
            // Keep only the five contacts with the most messages
            for (int i = groups.size() - 1; i >= 5; i--) {
                // Removing from the end keeps the lower indices stable. For example, with 8 items
                // this removes 7, 6 and 5 and leaves indices 0 to 4. With five or fewer items, the
                // loop never runs.
                groups.remove(i);
            }
            // A contact with several numbers becomes several pairs, so this list can hold more
            // than five entries.
            ArrayList list = (ArrayList) ContactsList.this.toPhoneContactPairs(groups);
            SelectionManager manager = SelectionManager.getInstance("cache4");
            ArrayList checked = new ArrayList();
            for (PhoneContactPair pair : (ArrayList<PhoneContactPair>) list) {
                ContactDataItem.PhoneNumber number = pair.phone;
                SelectionManager.SelectionEntry entry = new SelectionManager.SelectionEntry();
                // These entries are keyed by number with id -1, the same key that onItemClick uses
                // when it checks contains(-1, number).
                entry.id = -1;
                entry.number = number.number;
                if (pair.contact != null) {
                    entry.name = pair.contact.getName();
                } else {
                    entry.name = "";
                }
                checked.add(entry);
                manager.add(-1, number.number, entry.name);
            }
            if (checked.size() != 0) {
                SelectionManager.getInstance("cache1").addEntries(checked);
            }

            if (list != null && list.size() != 0) {
                hasContacts = true;
            }
            if (groupAdapter != null) {
                groupAdapter.setSearchResults(list);
                groupAdapter.notifyDataSetChanged();
            }
            // Replays the contact callback so that the empty view and ruler are decided again, now
            // with hasContacts up to date.
            if (contactsLoaded && friendsLoaded) {
                friendsLoadListener.onDataChanged(true);
            }

            selectionListener.onContactsSelectedChanged();

        }
    };

    private boolean darkSkin = false;

    @Override
    public void loadSkin(boolean isDark) {
        darkSkin = isDark;
        ThemeManager theme = ThemeManager.getInstance();
        theme.getDrawable(R.drawable.cooltheme_list_divider_go);
        listView.setDivider(null);

        ColorStateList fromTextColor, subjectTextColor;
        fromTextColor = theme.getColorStateList(R.color.cooltheme_conv_list_from_color);
        subjectTextColor = theme.getColorStateList(R.color.cooltheme_conv_list_subject_color);
        ColorStateList pinnedTextColor = theme.getColorStateList(R.color.cooltheme_pinned_header_text_color);
        Drawable pinnedDrawable = theme.getDrawable(R.drawable.cooltheme_pinned_header_drawable);
        sectionHeader.setTextColor(pinnedTextColor);
        sectionHeader.setBackgroundDrawable(pinnedDrawable);

        if (contactAdapter != null) {
            contactAdapter.setNameColors(fromTextColor, pinnedTextColor);
            contactAdapter.notifyDataSetChanged();
        }
        if (groupAdapter != null) {
            groupAdapter.setTextColors(fromTextColor, subjectTextColor, pinnedTextColor);
            groupAdapter.setHeaderBackground(pinnedDrawable);
            groupAdapter.notifyDataSetChanged();
        }

        rulerView.loadSkin();


    }

    /**
     * Redraws the active adapter when conversations change, so each row shows up-to-date message
     * data.
     */
    private Recipient.ConversationChangeListener conversationListener = new Recipient.ConversationChangeListener() {

        @Override
        public void onConversationChanged() {
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            } else {
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Runs a full search after every edit of the text it is attached to.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ContactsList.this.doSearch(editable.toString());
        }
    };

    @Override
    public void onStart() {
    }

    /**
     * Dismisses the progress dialog and drops it, so the next showProgress builds a new one.
     */
    @Override
    public void onStop() {
        if (groupAdapter != null) {
            groupAdapter.unregisterViewHolders();
        }
        dismissProgress();
    }


    /**
     * What a tap does depends on the adapter and the mode. With the contact adapter, modes 1 and 3
     * toggle a selection keyed by contact id with an empty number, checked against "cache4". In
     * group mode 0, a group item opens GroupsListActivity. A type-2 contact opens GroupMembers,
     * and any other contact opens an SMS conversation. In group mode 2, a type-1 group opens the
     * market link, and other groups open GroupsListActivity for result 40. A contact pair toggles
     * a selection keyed by number with id -1, checked against "cache2" when ContactCacheManager is
     * in mode 0 and against "cache4" otherwise.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (contactAdapter != null) {
            if (mode == 0) {
                openConversation(contactAdapter.getContactItem(position));
            } else if (mode == 1 || mode == 3) {
                ContactDataItem item = contactAdapter.getContactItem(position);
                if (item != null) {
                    long contactId = item.getId();
                    notifyContactSelection(contactId, "", item.getName(), !SelectionManager.getInstance(
                            "cache4").contains(contactId, ""));
                }
            }
        } else if (groupAdapter != null) {
            if (mode == 0) {
                Object object = groupAdapter.getItem(position);
                if (object instanceof ContactListAdapter.GroupItem) {
                    StatisticsUploader.uploadEvent("contact_group_click", null);
                    ContactListAdapter.GroupItem groupItem = (ContactListAdapter.GroupItem) object;
                    Intent intent = new Intent(activity, GroupsListActivity.class);
                    intent.putExtra("type",
                            groupItem.getType());
                    intent.putExtra("title", groupItem.getName());
                    intent.putExtra("mode", mode);
                    activity.startActivity(intent);
                } else {
                    PhoneContactPair pair = (PhoneContactPair) object;
                    switch (mode) {
                        case 0:
                            if (pair.contact.getType() == 2) {
                                Intent intent = new Intent(activity, GroupMembers.class);
                                intent.putExtra("groupName", pair.contact.getName());
                                intent.putExtra("mode",
                                        mode);
                                activity.startActivity(intent);
                            } else {
                                startConversation(pair.phone.number, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (mode == 2) {
                Object object = groupAdapter.getItem(position);
                if (object instanceof ContactListAdapter.GroupItem) {
                    ContactListAdapter.GroupItem groupItem = (ContactListAdapter.GroupItem) object;
                    if (groupItem.getType() == 1) {
                        MarketLinks.openUrl(MarketLinks.marketUrlContacts,
                                activity);
                    } else {
                        Intent intent = new Intent(activity, GroupsListActivity.class);
                        intent.putExtra("type",
                                groupItem.getType());
                        intent.putExtra("title", groupItem.getName());
                        intent.putExtra("mode", mode);
                        activity.startActivityForResult(intent, 40);
                    }
                } else {
                    PhoneContactPair pair = (PhoneContactPair) object;
                    ContactDataItem.PhoneNumber phoneNumber = pair.phone;
                    ContactDataItem contactDataItem = pair.contact;
                    notifyContactSelection(-1, phoneNumber.number, contactDataItem.getName(), !(ContactCacheManager.getInstance().getMode() == 0 ? SelectionManager
                            .getInstance("cache2") : SelectionManager.getInstance(
                            "cache4")).contains(-1, phoneNumber.number));

                }
            }

        }
    }

    /**
     * Makes one pair for each phone number of each contact, in list order. Contacts with no
     * numbers add nothing. For example, A with two numbers and B with one give A1, A2, B1.
     */
    private List toPhoneContactPairs(List groups) {
        List pairList = new ArrayList();
        for (int index = 0; index < groups.size(); index++) {
            ContactDataItem item = (ContactDataItem) groups.get(index);
            List numbers = item.getPhones();
            for (int j = 0; j < numbers.size(); j++) {
                PhoneContactPair pair = new PhoneContactPair();
                pair.contact = item;
                pair.phone = (ContactDataItem.PhoneNumber) numbers.get(j);
                pairList.add(pair);
            }
        }
        return pairList;
    }


    /**
     * Request 40 with OK refreshes the selection listener, and also the adapter when the cache
     * mode is not 0. Request 40 with result code 5 clears the "cache4" selection. The create-group
     * request shows a progress dialog that stays up until onStop dismisses it. If its "result"
     * array holds exactly one entry, an SMS conversation is opened with that recipient's number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 40
                && resultCode == Activity.RESULT_OK) {
            if (ContactCacheManager.getInstance().getMode() == 0) {
                selectionListener.onContactsSelectedChanged();
            } else {
                selectionListener.onContactsSelectedChanged();
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                } else if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 40
                && resultCode == 5) {
            SelectionManager.getInstance("cache4").clear();
            Log.d("ContactsList", "SelectedContactsCache.getInstance(SelectedContactsCache.CACHE2).clear()");
        } else if (requestCode == REQUEST_CODE_SELECT_CONTACTS_FOR_CREATE_GROUP
                && resultCode == Activity.RESULT_OK) {
            showProgress(activity.getString(R.string.fm_creating_group_chat), false);

            Bundle extractbundle = data.getExtras();
            Object[] extractArr = (Object[]) extractbundle.get("result");
            if (extractArr.length > 1) {
                String participates[] = new String[extractArr.length];
                Arrays.asList(extractArr).toArray(participates);
            } else if (extractArr.length == 1) {
                Recipient recipient = Recipient.get(String.valueOf(extractArr[0]), true);
                startConversation(recipient.getNumber());
            }
        }
    }

    /**
     * Hands the list view to ResourceReleaser so that it can free what the list holds.
     */
    public void clearResources() {
        ResourceReleaser.getInstance().release(listView);
    }

    /**
     * Reuses the existing dialog if there is one. The dialog is not shown if the activity is
     * already finishing.
     */
    private void showProgress(String msg, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new TimedProgressDialog(activity);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setProgressText(msg);
        if (!activity.isFinishing()) {
            loadingDialog.show();
        }
    }

    private void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Bound on first use by setupEmptyViews, because they are only needed once the list turns out
     * to be empty.
     */
    private TextView noContactTitle = null;
    private TextView noContactMsg = null;

    /**
     * Hiding hides both texts. Showing with search set to true makes only the title visible and
     * leaves the message as it was.
     */
    private void showEmptyView(boolean show, boolean search) {
        if (show) {
            if (noContactTitle == null || noContactMsg == null) {
                setupEmptyViews();
            }
            applyEmptyTextColors();
            noContactTitle.setVisibility(View.VISIBLE);
            if (!search) {
                noContactMsg.setVisibility(View.VISIBLE);
            }
        } else {
            if (noContactTitle != null) {
                noContactTitle.setVisibility(View.GONE);
            }
            if (noContactMsg != null) {
                noContactMsg.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Looks up both views again and reads the theme colors on every call, so the empty state
     * matches the current theme.
     */
    private void applyEmptyTextColors() {
        ThemeManager theme = ThemeManager.getInstance();
        TextView title = (TextView) findViewById(R.id.nocontact_title);
        TextView msg = (TextView) findViewById(R.id.nocontact_msg);
        title.setTextColor(theme.getColorStateList(R.color.cooltheme_no_tips_title_color));
        msg.setTextColor(theme.getColorStateList(R.color.cooltheme_no_tips_message_color));
    }

    /**
     * Places the empty-state texts about a quarter of the screen height from the top. Both sides
     * get four times the padding dimension. For example, with a screen height of 1920 and a
     * padding of 10, the title's top padding is 1920/4 - 40 = 440, the message's is 480, and each
     * side gets 40. Before API 13, the height comes from the older Display.getHeight call.
     */
    @SuppressLint("NewApi")
    private void setupEmptyViews() {
        if (noContactTitle == null) {
            noContactTitle = (TextView) findViewById(R.id.nocontact_title);
        }
        if (noContactMsg == null) {
            noContactMsg = (TextView) findViewById(R.id.nocontact_msg);
        }
        noContactTitle.setText(R.string.no_contact_warinning_title);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenHigth = 0;
        if (Build.VERSION.SDK_INT < 13) {
            screenHigth = display.getHeight();
        } else {
            Point point = new Point();
            display.getSize(point);
            screenHigth = point.y;
        }
        int paddingValue = this.getResources().getDimensionPixelOffset(R.dimen.conlist_blank_msglrpadding);
        noContactTitle.setPadding(paddingValue * 4, screenHigth / 4 - paddingValue * 4, paddingValue * 4, 0);
        noContactMsg.setPadding(paddingValue * 4, screenHigth / 4, paddingValue * 4, 0);
        noContactMsg.setGravity(Gravity.LEFT);
        noContactMsg.setText(R.string.no_contact_warnning);
    }

    /**
     * The screen height changes on rotation, so the padding of the empty-state texts is worked out
     * again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupEmptyViews();
    }
}
