/*
 * Opens the contact picker with a bare intent and checks its default mode. One tap finishes the
 * picker with RESULT_OK, the tapped contact's id under ids, its name under names and no numbers
 * array. The contacts come from ContactPickerTest.HostApp. The expected id is read back from the
 * contacts provider by display name, so the test does not depend on the ids the provider handed
 * out.
 */
package com.nordelor.coolsms.ui.contacts;

import static com.nordelor.coolsms.ui.contacts.ContactPickerTest.open;
import static com.nordelor.coolsms.ui.contacts.ContactPickerTest.rowOf;
import static com.nordelor.coolsms.ui.contacts.ContactPickerTest.tap;
import static com.nordelor.coolsms.ui.contacts.ContactPickerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contact picker's default mode: one contact by id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContactPickerTest.HostApp.class)
public class ContactPickerModesTest {

    /**
     * The application of the current test; its content resolver looks up the expected contact id.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // ContactCacheManager is a single instance that outlives one test, so it is reset before
        // the picker loads its list.
        ContactCacheManager.getInstance().reset();
    }

    @Test
    public void withoutExtrasOneTapReturnsThatContactsId() {
        Activity picker = open(new Intent(app, ContactsListActivity.class));
        ListView list = picker.findViewById(R.id.list);
        // The list fills only after the caches load, so the test waits for a seeded contact to be
        // listed before tapping.
        waitFor(() -> rowOf(list, "Carol Example") >= 0);
        tap(list, "Bob Example");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id"},
                "display_name = ?", new String[] {"Bob Example"}, null)) {
            // Display names are unique among the seeded contacts, so the first row is the tapped
            // contact.
            c.moveToFirst();
            assertArrayEquals(new long[] {c.getLong(0)}, result.getLongArrayExtra("ids"));
        }
        assertArrayEquals(new String[] {"Bob Example"}, result.getStringArrayExtra("names"));
        assertNull(result.getStringArrayExtra("numbers"));
    }
}
