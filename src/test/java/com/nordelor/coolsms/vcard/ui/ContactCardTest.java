/*
 * Drives the vCard screens through the UI under Robolectric, using the helpers of
 * ContactPickerTest. The first test attaches two picked contacts to a new message and opens the
 * attached vCard's list. It then opens one contact's card and checks the dial, SMS and import
 * intents that card starts. The second test opens a card straight from a device contact id added
 * through HostProviders. Each test starts from the host setup and an emptied contact cache.
 */
package com.nordelor.coolsms.vcard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.contacts.ContactPickerTest;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** vCard cards: the contacts of an attached vCard (list, card, dial, SMS, import) and a device contact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContactPickerTest.HostApp.class)
public class ContactCardTest {

    /**
     * Set per test in setUp; used for the package name and as the context for added contacts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // Emptied before each test so that contacts cached by an earlier test cannot leak into the
        // names and numbers asserted here.
        com.nordelor.coolsms.contact.ContactCacheManager.getInstance().reset();
    }

    @Test
    public void attachedVcardListsItsContactsWhoseCardDialsTextsAndImports() {
        // Starts from a fresh compose screen; the attachment is added from the UI rather than
        // built by hand.
        ComposeMessageActivity compose = ContactPickerTest.newMessage();
        ComposeJobsTest.shareItem(compose, 18);
        // The intent that the compose screen started for a result is kept because the reply must
        // be delivered under the same intent.
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        Activity picker = ContactPickerTest.open(started.intent);
        ListView contacts = picker.findViewById(R.id.list);
        // Rows load asynchronously, so the test waits until the last expected row appears before
        // tapping any.
        ContactPickerTest.waitFor(() -> ContactPickerTest.rowOf(contacts, "Carol Example") >= 0);
        ContactPickerTest.tap(contacts, "Alice Example");
        ContactPickerTest.tap(contacts, "Carol Example");
        picker.findViewById(R.id.submit).performClick();
        // Returns the picker's result intent to the compose screen with RESULT_OK, as the system
        // would after the picker finishes.
        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Runs the work that handling the result posted to the main thread, so the vCard
        // attachment exists before its view is clicked.
        ShadowLooper.idleMainLooper();

        compose.findViewById(R.id.vcard_main).performClick();
        ShadowLooper.idleMainLooper();
        Activity list = ContactPickerTest.open(shadowOf(compose).getNextStartedActivity());
        assertTrue(list instanceof ContactCardListActivity);
        ListView cards = list.findViewById(android.R.id.list);
        // Two rows, one for each contact tapped in the picker: Alice and Carol.
        assertEquals(2, cards.getCount());
        ContactPickerTest.tap(cards, "Carol Example");
        Activity card = ContactPickerTest.open(shadowOf(list).getNextStartedActivity());
        assertEquals("Carol Example", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // The name and the photo are both checked for being actually shown, not just set.
        assertTrue(card.findViewById(R.id.name).isShown() && card.findViewById(R.id.photo).isShown());
        assertEquals("5552223333", ((TextView) card.findViewById(R.id.phonenum)).getText().toString());

        card.findViewById(R.id.dial).performClick();
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5552223333", dial.getDataString());
        card.findViewById(R.id.send_sms).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals("smsto:5552223333", sms.getDataString());
        // The SMS intent is bound to this app's own package, so no other SMS app can take it.
        assertEquals(app.getPackageName(), sms.getPackage());
        card.findViewById(R.id.chat_layout).performClick();
        Intent importIt = shadowOf(card).getNextStartedActivity();
        // Skips queued intents that have no action, so the assertions below check the first
        // started intent that carries one.
        while (importIt != null && importIt.getAction() == null) {
            importIt = shadowOf(card).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, importIt.getAction());
        // The import hands the card to a viewer as a vCard MIME type.
        assertEquals("text/x-vcard", importIt.getType());
    }

    @Test
    public void deviceContactCardShowsItsNumbers() {
        long id = HostProviders.addContact(app, "Dave Example", "5554445555");
        // The card is keyed by the contact id that the host provider returned, passed in the
        // "contact_id" extra.
        Activity card = ContactPickerTest.open(new Intent(app, ContactCard.class).putExtra("contact_id", id));
        assertEquals("Dave Example", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("5554445555", ((TextView) card.findViewById(R.id.phonenum)).getText().toString());
        // The tips view is visible on a device contact's card.
        assertEquals(View.VISIBLE, card.findViewById(R.id.tips).getVisibility());
    }
}
