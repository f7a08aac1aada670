package com.nordelor.coolsms.contact;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nordelor.coolsms.ui.contacts.ContactPickerTest;
import com.nordelor.host.HostProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The contact caches that MmsApp starts load the provider's contacts and groups and follow their
 * changes. (The recents cache and its call log: ComposeJobsTest.emptyRecipientsShowTheRecentContactsPopup.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContactPickerTest.HostApp.class)
public class ContactCachesTest {

    @Test
    public void contactsAndGroupsLoadAtStartAndFollowChanges() {
        Application app = RuntimeEnvironment.getApplication();
        ContactDataCache contacts = ContactCacheManager2.getInstance().getContactCache();
        // one cache per process: start it on this test's application as MmsApp does
        org.robolectric.util.ReflectionHelpers.setStaticField(GroupsDataCache.class, "instance", null);
        GroupsDataCache.initialize(app);
        GroupsDataCache groups = GroupsDataCache.getInstance();
        // (wait for the first load to end: a group is listed before its members are resolved)
        ContactPickerTest.waitFor(() -> contacts.getContacts().size() == 3 && groups.getGroup("Family") != null
                && org.robolectric.util.ReflectionHelpers.getField(groups, "loadThread") == null);
        assertEquals(2, groups.getGroup("Family").getPhoneItems().size());
        ContactDataItem bob = contacts.findContactByName("Bob Example");

        ContactPickerTest.addGroup(app, "Work", bob.getId());
        ContactPickerTest.waitFor(() -> groups.getGroup("Work") != null
                && groups.getGroup("Work").getPhoneItems().size() == 1);
        long dave = HostProviders.addContact(app, "Dave Example", "5554445555");
        ContactPickerTest.waitFor(() -> contacts.getContacts().size() == 4);
        assertEquals(dave, contacts.getContactByNumber("5554445555").getId());
    }

    @Test
    public void aGroupAddedWhileTheGroupsLoadRunsIsLoadedAfterIt() {
        Application app = RuntimeEnvironment.getApplication();
        ContactDataCache contacts = ContactCacheManager2.getInstance().getContactCache();
        ContactPickerTest.waitFor(() -> contacts.getContacts().size() == 3);
        long bob = contacts.findContactByName("Bob Example").getId();
        org.robolectric.util.ReflectionHelpers.setStaticField(GroupsDataCache.class, "instance", null);
        // holding the contact cache's lock stops the load where it resolves Family's members
        synchronized (ContactDataCache.class) {
            GroupsDataCache.initialize(app);
            Thread load = org.robolectric.util.ReflectionHelpers.getField(GroupsDataCache.getInstance(), "loadThread");
            ContactPickerTest.waitFor(() -> java.util.Arrays.stream(load.getStackTrace())
                    .anyMatch(f -> f.getMethodName().equals("resolveContacts")));
            ContactPickerTest.addGroup(app, "Work", bob);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        GroupsDataCache groups = GroupsDataCache.getInstance();
        ContactPickerTest.waitFor(() -> groups.getGroup("Work") != null);
    }
}
