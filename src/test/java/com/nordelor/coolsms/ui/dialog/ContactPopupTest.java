/*
 * Robolectric test of the popup behind the compose screen's title, for a number with no contact
 * and for a known contact. The test runs with ContactPickerTest.HostApp as its application. setUp
 * installs the host and the private store and empties static caches, because each test's fresh
 * provider reuses thread ids. openThread opens a thread by tapping its row in the main list and
 * passes the started intent to ContactPickerTest.open. Before each step the test takes a new popup
 * with openMenu, then checks the row labels with text. It also checks the intents started, the
 * block state and the whitelist state that each click leaves behind.
 */
package com.nordelor.coolsms.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.contacts.ContactPickerTest;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The contact popup of the compose screen's title: add or view the contact, block and unblock.
 * Its notification row is covered by SettingsTest.contactNotificationSettingsApplyToThatContactOnly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContactPickerTest.HostApp.class)
public class ContactPopupTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
        // a fresh provider per test reuses thread ids: drop the process-wide caches of threads
        com.nordelor.coolsms.data.Conversation.clearCache();
        // These caches are keyed by thread or address, so stale entries from an earlier test would
        // answer for this test's reused ids.
        com.nordelor.coolsms.data.Conversation.addressCache.clear();
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                com.nordelor.coolsms.data.ContactSync.class, "sInstances")).clear();
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                com.nordelor.coolsms.data.Recipient.class, "sCache")).clear();
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.nordelor.coolsms.coolsmsconv.ConversationHelper.class, "instance", null);
    }

    @Test
    public void unknownNumberIsAddedBlockedAndUnblockedAndAKnownContactIsViewed() {
        long thread = HostProviders.addThread(app, "5550001111", "who is this?");
        // The second number is the one the test later expects to show "view contact", unlike the
        // first.
        long alice = HostProviders.addThread(app, "5551234567", "hi Alice");
        ComposeMessageActivity compose = openThread(thread);
        Dialog menu = openMenu(compose);
        assertEquals(app.getString(R.string.add_contact), text(menu, R.id.contact_text));
        menu.findViewById(R.id.contact).performClick();
        ListView choices = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice of the add list starts a contact insert that carries the thread's
        // number.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Intent insert = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("5550001111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // a whitelisted number is blocked only after the user confirms
        SmsInterceptionManager.getInstance().addWhitelistNumber("5550001111", "");
        menu = openMenu(compose);
        menu.findViewById(R.id.add_to_blacklist).performClick();
        // Right after the click the number is still unblocked, because the block waits for the
        // confirmation dialog.
        assertFalse(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
        assertFalse(SmsInterceptionManager.getInstance().isWhitelisted("5550001111"));

        menu = openMenu(compose);
        // Once the number is blocked, the same row reads "remove" and unblocks at once, with no
        // confirmation, as the next assertion shows.
        assertEquals(app.getString(R.string.remove_blacklist), text(menu, R.id.black_text));
        menu.findViewById(R.id.add_to_blacklist).performClick();
        assertFalse(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));

        compose = openThread(alice);
        menu = openMenu(compose);
        assertEquals(app.getString(R.string.view_contact), text(menu, R.id.contact_text));
        menu.findViewById(R.id.contact).performClick();
        Intent view = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A known contact opens through a VIEW intent on a contacts content URI instead of an
        // insert.
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://com.android.contacts/contacts/"));
    }

    /** Launcher, then a tap on the thread's row. */
    private static ComposeMessageActivity openThread(long threadId) {
        // The main screen is made visible so its list lays out children, which are the only rows
        // rowOf can find.
        android.app.Activity main = org.robolectric.Robolectric.buildActivity(com.nordelor.coolsms.main.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        ListView list = main.findViewById(android.R.id.list);
        // rowOf gives -1 until the thread's row is laid out, so the test waits for it first.
        ComposeJobsTest.waitFor(() -> rowOf(list, threadId) >= 0);
        int row = rowOf(list, threadId);
        // performItemClick needs the on-screen child, whose index is the adapter position minus
        // the first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        return ContactPickerTest.open(shadowOf(main).getNextStartedActivity());
    }

    private static int rowOf(ListView list, long threadId) {
        // Only laid-out children are scanned, and a child that is not a ConversationListItemPanel
        // is skipped; a thread scrolled out of view returns -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof com.nordelor.coolsms.ui.ConversationListItemPanel
                    && ((com.nordelor.coolsms.ui.ConversationListItemPanel) list.getChildAt(i))
                            .getConversationHeader().getThreadId() == threadId) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static Dialog openMenu(ComposeMessageActivity compose) {
        compose.findViewById(R.id.composemessage_move_menu).performClick();
        // Lets the popup show, so the latest dialog is this popup and not one from an earlier
        // step.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
