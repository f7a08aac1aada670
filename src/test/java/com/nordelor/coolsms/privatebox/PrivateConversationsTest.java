/*
 * Robolectric tests for moving a private contact's messages into the private store and reading
 * them there. unlockedBox stores a PIN, opens the box from the launcher, types the PIN into the
 * real confirm screen and feeds its result back. addTypedNumber adds a contact through the box's
 * add menu, and count counts a provider's rows for one address. Each test seeds public threads
 * through HostProviders, unlocks the box and adds a number. It then polls with
 * PrivateStore.waitFor, because the box engine moves messages on its own thread. The static
 * helpers are shared with PrivateMmsTest.
 */
package com.nordelor.coolsms.privatebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.transaction.SendSmsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Private contacts: their threads move to the private store, the box lists and opens them, replies stay there. */
@RunWith(RobolectricTestRunner.class)
public class PrivateConversationsTest {

    static final Uri PRIVATE_SMS = Uri.parse("content://com.nordelor.sms.provider.sms/private");

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        PrivateStore.install();
    }

    /** The unlocked private box, opened from the launcher as a user does. */
    static Activity unlockedBox() {
        // The same PIN that is typed below, so the confirm screen accepts it.
        SetPrivateBoxEntryView.storePassword("1357", RuntimeEnvironment.getApplication());
        Activity box = Robolectric.buildActivity(PrivateBoxActivity.class,
                PrivateBoxPinTest.openBoxFromLauncher()).setup().get();
        ShadowActivity.IntentForResult lock = PrivateBoxPinTest.startedForResult(box,
                ConfirmPrivateBoxEntryView.class);
        Activity confirm = Robolectric.buildActivity(ConfirmPrivateBoxEntryView.class, lock.intent).setup().get();
        PrivateBoxPinTest.typePin(confirm, "1357");
        // Here the result comes from the confirm screen itself, not from a forged RESULT_OK.
        shadowOf(box).receiveResult(lock.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        return box;
    }

    /** The box's add-contact menu, "type a number", the number, OK. */
    static void addTypedNumber(Activity box, String number) {
        box.findViewById(R.id.conversationheadview_contact).performClick();
        ListView list = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the menu's "type a number" item; the view, position and id passed all
        // match it.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The typed-number dialog is now the latest dialog, replacing the list.
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.getCustomView().findViewById(R.id.phone_num)).setText(number);
        // OK starts the move, which finishes later on the engine's thread.
        typed.getPositiveButton().performClick();
    }

    static int count(Context context, Uri uri, String address) {
        // The selection is an exact match on address, so rows stored under another format of the
        // same number are not counted.
        Cursor c = context.getContentResolver().query(uri, null, "address = ?", new String[] {address}, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed even if getCount throws.
            c.close();
        }
    }

    @Test
    public void typedPrivateNumberMovesItsThreadIntoTheBoxWhereRepliesStay() throws Exception {
        // A thread of two messages for the number that will become private.
        HostProviders.addThread(context, "5551234567", "meet at the usual place", "ok");
        // An unrelated public thread, as the control that must stay where it is.
        HostProviders.addThread(context, "5559876543", "public chat");
        final Activity box = unlockedBox();

        addTypedNumber(box, "5551234567");

        // Both messages move, so the private count reaches 2.
        PrivateStore.waitFor(() -> count(context, PRIVATE_SMS, "5551234567") == 2);
        // The number's rows leave the public store, while the control thread keeps its one row.
        assertEquals(0, count(context, Uri.parse("content://sms"), "5551234567"));
        assertEquals(1, count(context, Uri.parse("content://sms"), "5559876543"));
        // Adding the number also puts it in the checker's private-contact list.
        assertTrue(PrivateBoxChecker.contains("5551234567"));
        // The box list is refreshed once the moved thread's text shows.
        PrivateStore.waitFor(() -> PrivateStore.texts(box.getWindow().getDecorView()).contains("ok"));

        // Opening it and replying keeps the reply in the private store.
        ListView threads = box.findViewById(android.R.id.list);
        shadowOf(threads).performItemClick(0);
        Intent open = shadowOf(box).getNextStartedActivity();
        // The extras that the box puts on the conversation it opens; PrivateMmsTest also expects
        // dbSrc 1 on service starts.
        assertEquals(1, open.getIntExtra("dbSrc", 0));
        assertTrue(open.getBooleanExtra("from_privacy", false));
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().visible().get();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("on my way");
        // Runs main-thread work posted by the text change before the send click.
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        // The reply becomes the third private row: 2 moved + 1 sent = 3.
        PrivateStore.waitFor(() -> count(context, PRIVATE_SMS, "5551234567") == 3);
        SendSmsTest.runService();
        // A text may be sent in several parts, so the parts are joined before they are compared.
        assertEquals("on my way", String.join("", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getParts()));
        // Sending adds no row to the public store.
        assertEquals(0, count(context, Uri.parse("content://sms"), "5551234567"));

    }

    @Test
    public void eachPrivateContactsRowShowsItsContact() throws Exception {
        // Two contacts, each with a one-message thread.
        HostProviders.addContact(context, "Alice Example", "5552223333");
        HostProviders.addContact(context, "Bob Example", "5554445555");
        HostProviders.addThread(context, "5552223333", "hi from Alice");
        HostProviders.addThread(context, "5554445555", "hi from Bob");
        Activity box = unlockedBox();
        // Bob first: the private store's thread ids are the public store's swapped; each row keeps its own name.
        addTypedNumber(box, "5554445555");
        // The first move must finish before the second is added, so the second number's thread is
        // moved on its own.
        PrivateStore.waitFor(() -> count(context, PRIVATE_SMS, "5554445555") == 1);
        addTypedNumber(box, "5552223333");
        ListView threads = box.findViewById(android.R.id.list);
        PrivateStore.waitFor(() -> threads.getCount() == 2 && PrivateStore.texts(threads).contains("Alice Example")
                && PrivateStore.texts(threads).contains("Bob Example"));
        // No row falls back to the stranger_folder_contactname string.
        assertFalse(PrivateStore.texts(threads).contains(context.getString(R.string.stranger_folder_contactname)));
        for (int i = 0; i < 2; i++) {
            String row = PrivateStore.texts(threads.getChildAt(i));
            // Within each row, the first contact's message appears exactly when the first
            // contact's name does; the row text is the failure message.
            assertEquals(row, row.contains("hi from Alice"), row.contains("Alice Example"));
        }
    }

    @Test
    public void privateNumbersMatchInAnyFormatOfTheSameNumber() {
        // One private number is set directly, without the box UI.
        PrivateBoxChecker.setContacts(java.util.Collections.singletonList("5551234567"));
        assertTrue(PrivateBoxChecker.isPrivateBoxAddress("+1 555-123-4567"));
        // Formatted variants of the same digits, including a +1 prefix, count as the stored
        // number.
        assertTrue(PrivateBoxChecker.isPrivateBoxAddress("(555) 123-4567"));
        // One different last digit does not match.
        assertFalse(PrivateBoxChecker.isPrivateBoxAddress("5551234568"));
        // An empty address does not match.
        assertFalse(PrivateBoxChecker.isPrivateBoxAddress(""));
    }

    @Test
    public void privateContactsMmsPictureMovesWithItAndShowsInTheBox() throws Exception {
        // The thread holds only the MMS.
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(120, 90, android.graphics.Bitmap.Config.ARGB_8888);
        // A solid red 120 by 90 picture, so the shown image can be checked by size and pixel.
        red.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        com.nordelor.google.android.mms.pdu.RetrieveConf conf = new com.nordelor.google.android.mms.pdu.RetrieveConf();
        conf.setFrom(new com.nordelor.google.android.mms.pdu.EncodedStringValue("5551234567"));
        // The MMS date is in seconds; +60 puts the message one minute after now.
        conf.setDate(System.currentTimeMillis() / 1000 + 60);
        com.nordelor.google.android.mms.pdu.PduBody body = new com.nordelor.google.android.mms.pdu.PduBody();
        com.nordelor.google.android.mms.pdu.PduPart part = new com.nordelor.google.android.mms.pdu.PduPart();
        part.setContentType("image/png".getBytes());
        part.setContentLocation("door.png".getBytes());
        part.setData(png.toByteArray());
        body.addPart(part);
        conf.setBody(body);
        // Stores the MMS in the public inbox before the number is made private.
        com.nordelor.google.android.mms.pdu.PduPersister.getPduPersister(0)
                .persist(conf, android.provider.Telephony.Mms.Inbox.CONTENT_URI);
        final Activity box = unlockedBox();

        addTypedNumber(box, "5551234567");
        ListView threads = box.findViewById(android.R.id.list);
        // The MMS alone makes one thread row.
        PrivateStore.waitFor(() -> threads.getCount() == 1);

        shadowOf(threads).performItemClick(0);
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                shadowOf(box).getNextStartedActivity()).setup().visible().get();
        ListView history = compose.findViewById(R.id.history);
        // The history holds only the MMS.
        PrivateStore.waitFor(() -> history.getCount() == 1);
        // getView with no recycled view builds a fresh row, which gives access to its MessageItem.
        com.nordelor.coolsms.ui.MessageItem mms = ((com.nordelor.coolsms.ui.MessageListItem) history.getAdapter()
                .getView(0, null, history)).getMessageItem();
        assertTrue(mms.isMms());
        // The item reads its slideshow from the store of the open conversation.
        com.nordelor.coolsms.media.ImagePart image = mms.getSlideshow().getSlide(0).getImage();
        try (java.io.InputStream in = image.openInputStream()) {
            android.graphics.Bitmap shown = android.graphics.BitmapFactory.decodeStream(in);
            assertEquals(120, shown.getWidth());
            // A width of 120 and a red pixel show that the picture bytes moved with the message.
            assertEquals(android.graphics.Color.RED, shown.getPixel(5, 5));
        }
    }
}
