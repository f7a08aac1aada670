/*
 * Builds an in-memory list of contact groups from the contacts provider, resolves each group to
 * its contacts and their phone numbers, and tells registered listeners on the main thread when the
 * list changes. initialize creates the single instance, which registers content observers and
 * starts a background load; getInstance throws until then. A load clears the list, adds one group
 * per Groups row plus one for the first account of type com.google, then posts status 1. Observer
 * callbacks mark the cache unloaded and then either start a fresh load or make the running load
 * repeat. A separate path reads a query cursor on its own thread into cursorGroups and posts
 * status 0.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.nordelor.coolsms.data.MmsDBHandler;
import com.nordelor.coolsms.ui.contacts.PhoneContactPair;
import com.nordelor.coolsms.util.Loger;
import com.jbapps.contact.util.pinyinlib.PinyinTools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupsDataCache {
    private static GroupsDataCache instance;
    private Context context;
    private boolean dirty = false;
    /**
     * Written under this object's monitor by the load thread and the observer, as are
     * reloadRequested and the reset of loadThread to null.
     */
    private boolean loaded = false;
    private boolean reloadRequested = false;
    /**
     * Passed to the contact loaders; the constructor sets it to false and nothing in this class
     * changes it.
     */
    private boolean simpleMode = false;
    /**
     * Type 0 groups built by readCursor from a query cursor, kept apart from groups and guarded by
     * their own monitor.
     */
    private ArrayList cursorGroups = new ArrayList();
    /**
     * Type 1 groups from the Groups table and a type 2 group for the account, guarded by this
     * list's own monitor; the getters return copy() results, never these objects.
     */
    private ArrayList groups = new ArrayList();
    /**
     * ContactStatusListener objects, guarded by this list's monitor and kept free of duplicates by
     * addListener.
     */
    private ArrayList listeners = new ArrayList();
    private Handler mainHandler;
    private ContentObserver observer;
    private ContactDbHandler dbHandler;
    private ContentResolver resolver;
    private Thread cursorThread;
    /**
     * Null when no load is running; the load thread sets it back to null as it finishes.
     */
    private Thread loadThread;

    /**
     * Throws rather than creating the instance, so initialize must have run first.
     */
    public static synchronized GroupsDataCache getInstance() {
        if (GroupsDataCache.instance == null) {
            throw new RuntimeException("GroupsDataCache hasn't been initialized");
        }
        return GroupsDataCache.instance;
    }

    /**
     * Only the first call has any effect; later calls keep the existing instance, even with
     * another Context.
     */
    public static synchronized void initialize(final Context context) {
        if (GroupsDataCache.instance == null) {
            GroupsDataCache.instance = new GroupsDataCache(context);
        }
    }

    /**
     * The observers are registered before the first refresh, so a change reported while that load
     * runs sets reloadRequested and the load repeats. refresh(true) runs that load at minimum
     * priority.
     */
    private GroupsDataCache(final Context context) {
        super();
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.dbHandler = new ContactDbHandler(this.context);
        this.simpleMode = false;
        this.registerObservers();
        this.refresh(true);
    }

    /**
     * Removing first keeps one entry per listener and moves a re-added listener to the end of the
     * notification order.
     */
    public void addListener(final ContactStatusListener contactStatusListener) {
        synchronized (this.listeners) {
            this.listeners.remove(contactStatusListener);
            this.listeners.add(contactStatusListener);
        }
    }

    public void removeListener(final ContactStatusListener contactStatusListener) {
        synchronized (this.listeners) {
            this.listeners.remove(contactStatusListener);
        }
    }

    /**
     * Callbacks run later on the main thread, in list order, while the listeners lock is held.
     * Status 1 follows a group load; readCursor posts 0 with false for each new group and 0 with
     * true when done. A listener must not add or remove listeners inside onStatusChanged, because
     * the list is being iterated.
     */
    private void notifyListeners(final int n, final boolean b) {
        this.mainHandler.post((Runnable) new Runnable() {
            @Override
            public void run() {
                synchronized (GroupsDataCache.this.listeners) {
                    for (final ContactStatusListener next : (ArrayList<ContactStatusListener>) GroupsDataCache.this.listeners) {
                        next.onStatusChanged(n, b);
                    }
                }
            }
        });
    }

    /**
     * The copy is made under the groups lock; between a load's clear and its end the result can be
     * empty or partial.
     */
    public ArrayList getGroupNames() {
        synchronized (this.groups) {
            return this.copyGroups(this.groups);
        }
    }

    /**
     * Every element must be a ContactSelection; each is replaced by its copy() result in a list of
     * the same size.
     */
    private ArrayList copyGroups(final List list) {
        final ArrayList<Object> list2 = new ArrayList<Object>(list.size());
        final Iterator<ContactSelection> iterator = list.iterator();
        while (iterator.hasNext()) {
            list2.add(iterator.next().copy());
        }
        return list2;
    }

    /**
     * The argument only chooses the thread priority. If a load thread is alive, nothing happens
     * apart from setting dirty, and that thread notifies when it ends. If a load has finished and
     * nothing has cleared loaded since, listeners just get status 1 again. Otherwise a new thread
     * loads, repeating while reloadRequested is set.
     */
    public void refresh(boolean dirty) {
        this.dirty = true;
        if (this.loadThread == null || !this.loadThread.isAlive()) {
            if (this.loaded) {
                notifyListeners(1, true);
            } else {
                this.loadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean again;
                        do {
                            GroupsDataCache.this.loadInBackground();
                            synchronized (GroupsDataCache.this) {
                                // A change reported during the load makes this thread load again.
                                again = GroupsDataCache.this.reloadRequested;
                                GroupsDataCache.this.reloadRequested = false;
                                if (!again) {
                                    // loaded is set only after the last load has finished, so
                                    // later refresh calls just notify instead of reloading.
                                    GroupsDataCache.this.loadThread = null;
                                    GroupsDataCache.this.loaded = true;
                                }
                            }
                        } while (again);
                    }
                });

                // The priority is one below the caller's, or MIN_PRIORITY when dirty is true or
                // the result would fall below it. For example, a caller at NORM_PRIORITY 5 gives 4
                // with dirty false and 1 with dirty true.
                int priority = Thread.currentThread().getPriority() - 1;
                if (dirty || priority < Thread.MIN_PRIORITY) {
                    priority = Thread.MIN_PRIORITY;
                }
                this.loadThread.setPriority(priority);
                this.loadThread.start();
            }
        }
    }

    /**
     * The list is cleared before reloading, so getGroupNames and getGroup see fewer groups until
     * this load reaches them.
     */
    private void loadInBackground() {
        synchronized (this.groups) {
            this.groups.clear();
        }
        this.reloadGroups();
        this.loadGoogleContacts();
        this.notifyListeners(1, true);
    }

    private void reloadGroups() {
        this.queryGroups();
    }

    /**
     * Reads every row of the Groups table and skips rows whose title contains My Contacts. Rows
     * that share a title share one group, which keeps the last row's id and gets members from each
     * row. Phone numbers are resolved once per group, after all rows are read. An exception is
     * logged and ends the pass, but the groups added so far are kept.
     */
    private void queryGroups() {
        Cursor cursor = null;
        final String[] projection = {"_id", "title"};
        try {
            cursor = this.resolver.query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null);
            while (cursor.moveToNext()) {
                final long groupId = cursor.getLong(0);
                final String title = cursor.getString(1);
                // A null title passes this check and becomes a group with a null name.
                if (title == null || !title.contains("My Contacts")) {
                    ContactSelection group;
                    synchronized (this.groups) {
                        if ((group = this.findGroupIn(this.groups, title)) == null) {
                            group = new ContactSelection();
                            group.setType(1);
                            group.setName(title);
                            this.groups.add(group);
                        }
                    }
                    group.setGroupId(groupId);
                    this.loadMembers(group);
                }
            }
            for (final ContactSelection loadedGroup : (ArrayList<ContactSelection>) this.groups) {
                this.resolveContacts(loadedGroup);
            }
        } catch (Exception e) {
            Loger.e("GroupDataCache", e.getStackTrace().toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Group membership rows in the data table hold the group id in data1. Each positive contact_id
     * is added to the group; an exception stops the reading but keeps the ids added so far.
     */
    private void loadMembers(final ContactSelection group) {
        final String[] projection = {"contact_id"};
        final String[] selectionArgs = {String.valueOf(group.getGroupId()), "vnd.android.cursor.item/group_membership"};
        Cursor c = null;
        try {
            c = this.resolver.query(ContactLoader.dataUri, projection, "data1 = ? AND mimetype = ?", selectionArgs, (String) null);
            while (c.moveToNext()) {
                final long contactId = c.getLong(0);
                if (contactId > 0L) {
                    group.addContactId(contactId);
                }
            }
        } catch (Exception e) {
            Loger.e("GroupDataCache", e.getStackTrace().toString());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Each contact comes from ContactDataCache when present; otherwise it is loaded and passed to
     * PinyinTools.converterToSpell. Every phone with a number is added, paired with its contact,
     * unless an earlier number in this group matches it and that number's stored name equals this
     * contact's name. The same number under another name is kept. Both lists are then sorted by
     * natural order, so their elements must be Comparable.
     */
    public void resolveContacts(final ContactSelection group) {
        final ArrayList contactIds = group.getContactIds();
        final HashMap<String, String> numberMap = new HashMap<String, String>();
        for (final long id : (ArrayList<Long>) contactIds) {
            ContactDataItem contactData = ContactDataCache.getInstance().getContactById(id);
            if (contactData == null) {
                    contactData = ContactLoader.loadContact(context, id, simpleMode);
                    PinyinTools.converterToSpell(context, contactData);
            }
            if (contactData != null) {
                boolean duplicate = false;
                for (int i = 0; i < contactData.size(); ++i) {
                    final ContactDataItem.PhoneNumber phoneNumber = contactData.getPhones().get(i);
                    if (phoneNumber != null && phoneNumber.number != null) {
                        // Spaces are removed before comparing and storing, e.g. 12 34 becomes
                        // 1234.
                        final String number = phoneNumber.number.replace(" ", "");
                        for (final String key : numberMap.keySet()) {
                            // PhoneNumberUtils.compare also matches numbers that differ only in
                            // formatting, not just equal strings.
                            if (PhoneNumberUtils.compare(key, number)) {
                                if (contactData.getName().equals(numberMap.get(key))) {
                                    duplicate = true;
                                    break;
                                }
                                continue;
                            }
                        }

                        if (!duplicate) {
                            // The key is the space-free number, and the value is the contact name
                            // with its spaces removed.
                            numberMap.put(number, contactData.getName().replace(" ", ""));
                            final PhoneContactPair pair = new PhoneContactPair();
                            pair.contact = contactData;
                            pair.phone = phoneNumber;
                            group.addItem(contactData);
                            group.addPhoneItem(pair);
                        } else {
                            // Resets the flag so that the contact's next phone is checked on its
                            // own.
                            duplicate = false;
                        }
                    }
                }
            }
        }
        Collections.sort((List<Comparable>) group.getItems());
        Collections.sort((List<Comparable>) group.getPhoneItems());
        numberMap.clear();
    }

    /**
     * Needs API level 5 or later and a name from getGoogleAccountName. Raw contacts are filtered
     * through account name and type query parameters. Each positive contact id goes into a type 2
     * group named after the account, which is resolved and added to groups only when it holds at
     * least one id.
     */
    private void loadGoogleContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            String googleAccountName = getGoogleAccountName();
            if (googleAccountName != null) {
                Cursor cursor = null;
                try {
                    String[] projection = {ContactsContract.RawContacts.CONTACT_ID};
                    Uri uri = ContactLoader.rawContactsUri.buildUpon()
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, googleAccountName)
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                            .build();
                    cursor = resolver.query(uri, projection, null, null, null);

                    ContactSelection googleGroup = new ContactSelection();
                    googleGroup.setType(2);
                    googleGroup.setName(googleAccountName);

                    while (cursor.moveToNext()) {
                        long contactId = cursor.getLong(0);
                        if (contactId > 0) googleGroup.addContactId(contactId);
                    }

                    if (googleGroup.getContactIdCount() != 0) {
                        resolveContacts(googleGroup);
                        synchronized (groups) {
                            groups.add(googleGroup);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Reaches AccountManager through reflection and returns the name of the first account of type
     * com.google. If there is no such account, accountArray[0] throws; that exception, like any
     * other failure here, is caught, and the method returns null.
     */
    private String getGoogleAccountName() {
        String name = null;
        try {
            Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
            Method accountManagerGet = accountManagerClass.getMethod("get", Context.class);
            Method accountGetListMethod = accountManagerClass.getMethod("getAccountsByType", String.class);

            Object accountManager = accountManagerGet.invoke(null, context);
            Object accountList = accountGetListMethod.invoke(accountManager, "com.google");

            Object[] accountArray = (Object[]) accountList;

            Object account = accountArray[0];
            Object accountName = account.getClass().getField("name").get(account);

            name = (String) accountName;
        } catch (Exception ignore) {
            // Ignore
        }
        return name;
    }

    /**
     * The new thread owns the cursor and closes it after readCursor, even when readCursor throws,
     * then clears cursorThread.
     */
    private void loadCursorAsync(final Cursor cursor) {
        this.cursorThread = new Thread((Runnable) new Runnable() {
            @Override
            public void run() {
                try {
                    GroupsDataCache.this.readCursor(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                GroupsDataCache.this.cursorThread = null;
            }
        });
        this.cursorThread.start();
    }

    /**
     * Expects the columns group id, group name, contact id and index, in that order. Rows are
     * grouped by name, and the first row for a name fixes that group's id and index. A contact is
     * added only when it is found or loaded and its size() is above 0. Before API level 5,
     * ContactLookup loads it instead of ContactLoader.
     */
    private void readCursor(final Cursor cursor) {
        synchronized (this.cursorGroups) {
            this.cursorGroups.clear();
        }
        while (cursor.moveToNext()) {
            final long groupId = cursor.getLong(0);
            final String name = cursor.getString(1);
            final long contactId = cursor.getLong(2);
            final int index = cursor.getInt(3);
            ContactSelection group;
            synchronized (this.cursorGroups) {
                group = this.findGroupIn(this.cursorGroups, name);
            }
            if (group == null) {
                group = new ContactSelection();
                group.setType(0);
                group.setGroupId(groupId);
                group.setName(name);
                group.setIndex(index);
                synchronized (this.cursorGroups) {
                    this.cursorGroups.add(group);
                    this.notifyListeners(0, false);
                }
            }
            ContactDataItem contactDataItem = ContactDataCache.getInstance().getContactById(contactId);
            if (contactDataItem == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    contactDataItem = ContactLoader.loadContact(this.context, contactId, this.simpleMode);
                } else {
                    contactDataItem = ContactLookup.loadContact(this.context, contactId, this.simpleMode);
                }
            }
            if (contactDataItem != null && contactDataItem.size() > 0) {
                synchronized (this.cursorGroups) {
                    group.addContactId(contactId);
                    group.addItem(contactDataItem);
                }
            }
        }
        this.notifyListeners(0, true);
    }

    /**
     * Passing true makes changes under descendant URIs notify as well. The observer's Handler uses
     * the main looper, so onChange runs on the main thread.
     */
    private void registerObservers() {
        this.observer = new ContactChangeObserver(this.mainHandler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            this.resolver.registerContentObserver(ContactLoader.groupsUri, true, this.observer);
            this.resolver.registerContentObserver(ContactLoader.phonesUri, true, this.observer);
        } else {
            this.resolver.registerContentObserver(Contacts.Groups.CONTENT_URI, true, this.observer);
            this.resolver.registerContentObserver(Contacts.Phones.CONTENT_URI, true, this.observer);
        }
    }

    /**
     * Matches the exact, case-sensitive name and returns the group's copy(), or null when no group
     * matches.
     */
    public ContactSelection getGroup(final String s) {
        synchronized (this.groups) {
            final ContactSelection group = this.findGroupIn(this.groups, s);
            ContactSelection copy = null;
            if (group != null) {
                copy = group.copy();
            }
            return copy;
        }
    }

    private ContactSelection findGroupIn(final List list, final String s) {
        for (final ContactSelection e : (List<ContactSelection>) list) {
            if (e.getName().equals(s)) {
                return e;
            }
        }
        return null;
    }

    private class ContactChangeObserver extends ContentObserver {
        public ContactChangeObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(final boolean b) {
            // dirty is only ever set to true, by refresh, so after construction every change
            // triggers a reload. Clearing loaded makes refresh start a new load instead of only
            // notifying; while a load is running, that load thread loads again instead.
            if (GroupsDataCache.this.dirty) {
                synchronized (GroupsDataCache.this) {
                    GroupsDataCache.this.loaded = false;
                    if (GroupsDataCache.this.loadThread != null) {
                        GroupsDataCache.this.reloadRequested = true;
                    }
                }
                GroupsDataCache.this.refresh(true);
            }
        }
    }

    /**
     * Calls closeDb after each insert, update, delete or query completes. onQueryComplete skips
     * the superclass method and hands the cursor to loadCursorAsync.
     */
    private class ContactDbHandler extends MmsDBHandler {
        public ContactDbHandler(Context context) {
            super(context);
        }

        @Override
        protected void onUpdateComplete(int token, int result) {
            super.onUpdateComplete(token, result);
            this.closeDb();
        }

        @Override
        protected void onInsertComplete(int token, long result) {
            super.onInsertComplete(token, result);
            this.closeDb();
        }

        @Override
        protected void onDeleteComplete(int token, int result) {
            super.onDeleteComplete(token, result);
            this.closeDb();
        }

        @Override
        protected void onQueryComplete(int token, Cursor cursor) {
            // The cursor is closed by the thread that loadCursorAsync starts, not here.
            GroupsDataCache.this.loadCursorAsync(cursor);
            this.closeDb();
        }
    }
}
