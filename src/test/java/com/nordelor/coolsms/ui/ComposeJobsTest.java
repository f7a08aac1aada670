/*
 * Robolectric tests that drive the compose screen the way a user reaches it: MainActivity is built
 * as if from the launcher, a tap is run on it, and the ComposeMessageActivity intent it starts is
 * rebuilt as a live activity whose controller is kept in the static field last. Each test first
 * fills the host providers through HostProviders, then checks the history list, the recipients
 * editor, dialogs, popups or stored rows counted by SendSmsTest.count. Data loads on worker
 * threads, so checks go through waitFor, which polls while idling the main looper. The static
 * helpers here (waitFor, texts, find, type, shareItem, openThreadFromLauncher, open) are also used
 * by ConversationPickerTest and MessageActionsTest.
 */
package com.nordelor.coolsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.RecentsDataCache;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The conversation screen from the launcher: open a thread, start a new message, write it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each Robolectric test gets a fresh Application, so the host providers are installed
        // again before every test.
        HostSetup.install(app);
    }

    @Test
    public void threadTapListsItsMessagesOldestFirstSentAndReceivedApart() throws Exception {
        // The returned thread id is checked later against the data URI of the compose intent,
        // which proves the tap opened this thread.
        long thread = HostProviders.addThread(app, "5551234567", "Are you coming?", "Great");
        // Dated 30 seconds back, the MMS must sort between the two SMS bodies, as the expected
        // order below requires.
        receivedMms("5551234567", "Photo of the door", System.currentTimeMillis() / 1000 - 30);
        // The owner's profile has a picture: sent rows show it.
        java.io.File photo = new java.io.File(app.getCacheDir(), "me.png");
        // A blank 40x40 PNG written to the cache directory; its file URI becomes the profile's
        // thumbnail.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.content.ContentValues profile = new android.content.ContentValues();
        profile.put("is_user_profile", 1);
        profile.put("photo_thumb_uri", android.net.Uri.fromFile(photo).toString());
        // Adds a contact named Me and marks it as the user profile with that photo. The wait that
        // follows holds until UserProfileCache has a photo, so sent rows have a picture to show
        // when the list binds.
        app.getContentResolver().update(android.content.ContentUris.withAppendedId(
                android.provider.ContactsContract.Contacts.CONTENT_URI,
                HostProviders.addContact(app, "Me", null)), profile, null, null);
        waitFor(() -> com.nordelor.coolsms.contact.UserProfileCache.getInstance().getPhoto() != null);
        ComposeMessageActivity compose = openThreadFromLauncher();
        assertEquals(thread, android.content.ContentUris.parseId(compose.getIntent().getData()));
        ListView history = compose.findViewById(R.id.history);
        // Three rows: the two SMS plus the inbox MMS.
        waitFor(() -> history.getCount() == 3);
        String[] bodies = {"Are you coming?", "Photo of the door", "Great"};
        for (int i = 0; i < 3; i++) {
            // Each getView call with a null convertView builds a new item. Only index 2, the sent
            // row, may be drawn on the right.
            MessageListItem item = (MessageListItem) history.getAdapter().getView(i, null, history);
            assertEquals(bodies[i], item.getMessageItem().body);
            assertEquals(i == 2, item.isRight());
        }
        // avatarView is private, so it is read by reflection. The identity check proves the row
        // shows the cached drawable object itself.
        android.widget.ImageView ownPicture = ReflectionHelpers.getField(
                history.getAdapter().getView(2, null, history), "avatarView");
        assertTrue(ownPicture.getDrawable() == com.nordelor.coolsms.contact.UserProfileCache.getInstance().getPhoto());
        assertTrue(((MessageListItem) history.getAdapter().getView(1, null, history)).getMessageItem().isMms());
    }

    /** Stores a downloaded MMS with one text part in the inbox, as the retrieve transaction does. */
    private static void receivedMms(String from, String text, long dateSeconds) throws Exception {
        // Builds a RetrieveConf with the sender, a date in seconds and a single text/plain part,
        // then persists it into the inbox.
        com.nordelor.google.android.mms.pdu.RetrieveConf conf = new com.nordelor.google.android.mms.pdu.RetrieveConf();
        conf.setFrom(new com.nordelor.google.android.mms.pdu.EncodedStringValue(from));
        conf.setDate(dateSeconds);
        com.nordelor.google.android.mms.pdu.PduBody body = new com.nordelor.google.android.mms.pdu.PduBody();
        com.nordelor.google.android.mms.pdu.PduPart part = new com.nordelor.google.android.mms.pdu.PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(106);
        part.setContentId("<text_0>".getBytes());
        // The body is stored as UTF-8 bytes; PduPart holds raw bytes, not strings.
        part.setData(text.getBytes("UTF-8"));
        body.addPart(part);
        conf.setBody(body);
        com.nordelor.google.android.mms.pdu.PduPersister.getPduPersister(0)
                .persist(conf, android.provider.Telephony.Mms.Inbox.CONTENT_URI);
    }

    @Test
    public void newMessageSuggestsContactsAndPicksFromTheContactList() {
        HostProviders.addContact(app, "Alice Example", "5551234567");
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        RecipientsEditor editor = compose.findViewById(R.id.recipients_editor);
        assertEquals(View.VISIBLE, editor.getVisibility());

        // The prefix "Ali" must bring up a suggestion whose first row shows "Alice". A throwaway
        // FrameLayout serves as the parent for getView.
        editor.setText("Ali");
        android.widget.ListAdapter suggestions = editor.getAdapter();
        waitFor(() -> suggestions.getCount() > 0
                && texts(suggestions.getView(0, null, new android.widget.FrameLayout(app))).contains("Alice"));

        // The contact button must start ContactsListActivity for a result with request code 20.
        // The test then fakes that result with a "numbers" array instead of running the list.
        compose.findViewById(R.id.add_contact_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(20, picker.requestCode);
        assertEquals(ContactsListActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("numbers", new String[] {"5559876543"}));
        // Result handling is posted to the main looper, so it is drained before the recipients are
        // read; on failure the message shows the current recipients.
        ShadowLooper.idleMainLooper();
        assertTrue(editor.getRecipients().toString(), editor.getRecipients().contains("5559876543"));
    }

    @Test
    public void emptyRecipientsShowTheRecentContactsPopup() {
        // A logged call gives the recents cache an entry to offer.
        HostProviders.addCall(app, "5557654321", 2, System.currentTimeMillis());
        // The cache is one per process; start it on this test's application as MmsApp does.
        ReflectionHelpers.setStaticField(RecentsDataCache.class, "instance", null);
        RecentsDataCache.init(app);
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        // The popup draws from ContactCacheManager2, so the test waits until it has loaded before
        // touching the editor.
        waitFor(() -> !ContactCacheManager2.getInstance().isEmpty());
        RecipientsEditor editor = compose.findViewById(R.id.recipients_editor);
        // Typing a character and then clearing the field produces a change to an empty field, the
        // state in which the recents popup must appear with the logged number.
        editor.setText("5");
        editor.setText("");
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertTrue(texts(popup.getContentView()), texts(popup.getContentView()).contains("5557654321"));
        // Showing the popup must also leave no TimeReporter notification posted.
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(com.nordelor.report.TimeReporter.NOTIFICATION_ID));
    }

    @Test
    public void invalidRecipientIsRefusedWithTheCodesMessage() {
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        RecipientsEditor editor = compose.findViewById(R.id.recipients_editor);
        // "bob;" is not a valid recipient. Sending must be refused with a dialog showing
        // cannot_send_message_reason, and no SMS with the body may be stored.
        editor.setText("bob;");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Hi");
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.cannot_send_message_reason)));
        assertEquals(0, com.nordelor.coolsms.transaction.SendSmsTest.count("body = ?", "Hi"));
    }

    @Test
    public void numberTypedKeyByKeyIsTheOneSentTo() {
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        // Typed through the input connection one key at a time rather than set in one go, so
        // per-key handling shapes the recipient; the stored address must still equal the full
        // number.
        type(compose.findViewById(R.id.recipients_editor), "5550404040");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("At the gate");
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        waitFor(() -> com.nordelor.coolsms.transaction.SendSmsTest.count("body = ?", "At the gate") == 1);
        assertEquals(1, com.nordelor.coolsms.transaction.SendSmsTest.count("address = ?", "5550404040"));
    }

    @Test
    public void twoContactsOfOneNamePickedFromTheSuggestionsAreBothSentTo() {
        HostProviders.addContact(app, "Chris Example", "5551110001");
        HostProviders.addContact(app, "Chris Example", "5551110002");
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        RecipientsEditor editor = compose.findViewById(R.id.recipients_editor);
        // Each pass types "Chr" again, waits for both same-named suggestions and picks position k:
        // 0 on the first pass, 1 on the second. The click listener is called directly with a null
        // parent and view.
        for (int k = 0; k < 2; k++) {
            type(editor, "Chr");
            android.widget.ListAdapter suggestions = editor.getAdapter();
            waitFor(() -> suggestions.getCount() == 2);
            editor.getOnItemClickListener().onItemClick(null, null, k, k);
        }
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Running late");
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        // Two rows carry the body, one for each number.
        waitFor(() -> com.nordelor.coolsms.transaction.SendSmsTest.count("body = ?", "Running late") == 2);
        assertEquals(1, com.nordelor.coolsms.transaction.SendSmsTest.count("address = ?", "5551110001"));
        assertEquals(1, com.nordelor.coolsms.transaction.SendSmsTest.count("address = ?", "5551110002"));
    }

    /** Types text one key at a time at the cursor, as the keyboard does. */
    public static void type(EditText box, String text) {
        // An empty EditorInfo is enough to get a connection. commitText with newCursorPosition 1
        // leaves the cursor after each character. Idling after every key lets watchers run between
        // keys, as they would with a real keyboard.
        android.view.inputmethod.InputConnection ic = box.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        for (char c : text.toCharArray()) {
            ic.commitText(String.valueOf(c), 1);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void draftIsSavedOnLeavingAndLoadedOnReopen() {
        HostProviders.addThread(app, "5551234567", "Call me");
        ComposeMessageActivity compose = openThreadFromLauncher();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Half written");
        ShadowLooper.idleMainLooper();
        // Pausing and stopping is how the screen is left. The draft must then be stored as an SMS
        // row of type 3 with the text.
        last.pause().stop();
        waitFor(() -> com.nordelor.coolsms.transaction.SendSmsTest.count("type = 3 AND body = ?", "Half written") == 1);
        // The screen is destroyed before reopening, since open replaces last with the new
        // controller.
        last.destroy();

        ComposeMessageActivity again = openThreadFromLauncher();
        EditText editor = again.findViewById(R.id.embedded_text_editor);
        // The draft loads in the background, so the test waits until it appears in the reopened
        // editor.
        waitFor(() -> "Half written".equals(editor.getText().toString()));
    }

    @Test
    public void draftWithASubjectIsKeptAsAnMmsWithItsSubject() {
        HostProviders.addThread(app, "5551234567", "Call me");
        ComposeMessageActivity compose = openThreadFromLauncher();
        // The subject field is looked up only after showFocusSubject has been called on the
        // screen.
        compose.showFocusSubject();
        ((EditText) compose.findViewById(R.id.inflated_subject)).setText("Meeting notes");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Half written");
        ShadowLooper.idleMainLooper();
        last.pause().stop();
        // Leaving must store an MMS with msg_box 3 whose subject column "sub" holds the subject.
        // The cursor is closed in finally because the lambda runs on every poll.
        waitFor(() -> {
            android.database.Cursor c = app.getContentResolver().query(android.net.Uri.parse("content://mms"),
                    new String[] {"sub"}, "msg_box = 3", null, null);
            try {
                return c != null && c.moveToFirst() && "Meeting notes".equals(c.getString(0));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        });
        last.destroy();
    }

    @Test
    public void leavingWithNoValidRecipientAsksToDiscard() {
        ComposeMessageActivity compose = fromLauncher(main -> main.findViewById(R.id.new_sms).performClick());
        ((RecipientsEditor) compose.findViewById(R.id.recipients_editor)).setText("bob;");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Never mind");
        ShadowLooper.idleMainLooper();
        // Back, with only an invalid recipient, must raise a discard dialog. Confirming it
        // finishes the screen, and nothing with the body is stored.
        compose.findViewById(R.id.edit_back_view).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.discard_message_reason)));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(compose.isFinishing());
        // The controller is still run through pause, stop and destroy after finish.
        last.pause().stop().destroy();
        assertEquals(0, com.nordelor.coolsms.transaction.SendSmsTest.count("body = ?", "Never mind"));
    }

    @Test
    public void pickedAudioAndFileAreAttachedAsAnMms() throws Exception {
        HostProviders.addThread(app, "5551234567", "Send the recording");
        ComposeMessageActivity compose = openThreadFromLauncher();
        // Each pass opens share item 25, which must start a picker for result 10, and answers with
        // one FileInfo bundle under "result_arraylist" pointing at a four-byte file. Two passes
        // must leave a two-slide slideshow in an MMS.
        for (String name : new String[] {"memo.amr", "minutes.pdf"}) {
            shareItem(compose, 25);
            org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
            assertEquals(10, picker.requestCode);
            java.io.File f = new java.io.File(app.getFilesDir(), name);
            java.nio.file.Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
            com.nordelor.coolsms.bigmms.media.dataentry.FileInfo info = new com.nordelor.coolsms.bigmms.media.dataentry.FileInfo();
            info.thumbnailPath = f.getPath();
            java.util.ArrayList<android.os.Bundle> picked = new java.util.ArrayList<>();
            picked.add(info.toBundles());
            shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("result_arraylist", picked));
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 2);
        assertTrue(compose.getWorkingMessage().isMms());
    }

    /** Without the emoji plug-in (another app's package) the emoji tab offers its download. */
    @Test
    public void emojiPanelWithoutThePluginOffersItsDownload() {
        HostProviders.addThread(app, "5551234567", "Hi");
        ComposeMessageActivity compose = openThreadFromLauncher();
        compose.findViewById(R.id.add_emoji_button).performClick();
        ShadowLooper.idleMainLooper();
        View faces = compose.findViewById(R.id.face_choose_panel);
        assertTrue(faces.isShown());
        // The pager adds its page on the next layout pass.
        waitFor(() -> find(faces, android.widget.Button.class) != null);
        View download = find(faces, android.widget.Button.class);
        download.performClick();
        Intent start;
        // Started services are drained until the DownloadManagerService one. An empty queue
        // returns null and fails the assertion, so a tap that starts no download cannot loop
        // forever.
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull("no download started", start);
        } while (!com.nordelor.coolsms.download.DownloadManagerService.class.getName().equals(start.getComponent().getClassName()));
        assertTrue(start.getBundleExtra("downbundle_key").getString("url").endsWith("/emoji.plugin"));
    }

    /**
     * Depth-first, parent before children: returns the first view of the type that is shown, or
     * null. Hidden matches are skipped, and their children fail isShown too.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views under view, one a line. */
    static String texts(View view) {
        // A subtree whose root is not VISIBLE adds nothing. Any TextView subclass, such as a
        // Button or EditText, adds its text and a newline. Example: a visible TextView "A" next to
        // a GONE TextView "B" gives "A\n".
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof android.widget.TextView) {
                sb.append(((android.widget.TextView) view).getText()).append('\n');
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Opens the attach panel and taps the share-grid item of the given type. */
    public static void shareItem(ComposeMessageActivity compose, int type) {
        // Opens the attach panel, finds the grid item whose sort order equals type, clicks it
        // through a freshly built view and idles. Fails if no item matches.
        compose.findViewById(R.id.add_attach_button).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.GridView grid = compose.findViewById(R.id.gomms_list_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ShareGridAdapter.ShareGridItem) grid.getItemAtPosition(i)).getSortOrder() == type) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no share item " + type);
    }

    /** Launcher, then a tap on the first conversation of the list. */
    public static ComposeMessageActivity openThreadFromLauncher() {
        // Clicks the first list position whose item is a Cursor, so rows that are not
        // conversations are skipped. Its child view and item id are passed as a real tap would.
        return fromLauncher(main -> {
            ListView list = main.findViewById(android.R.id.list);
            int row = firstRow(list);
            list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        });
    }

    /** Starts MainActivity as the launcher does, runs the tap and opens the compose screen it starts. */
    static ComposeMessageActivity fromLauncher(java.util.function.Consumer<Activity> tap) {
        // setup runs create, start and resume; visible attaches the window so clicks and layout
        // work. Idling lets the list load before the tap.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        tap.accept(main);
        Intent next;
        // Activities started before the compose screen, if any, are dropped. A null intent means
        // no compose screen was started.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !ComposeMessageActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("compose not started", next);
        return open(next);
    }

    /** The controller of the last compose screen opened, to leave it as the user does. */
    public static org.robolectric.android.controller.ActivityController<ComposeMessageActivity> last;

    static ComposeMessageActivity open(Intent intent) {
        // last always holds the controller of the most recent screen, so tests that leave a screen
        // must act before opening another.
        last = Robolectric.buildActivity(ComposeMessageActivity.class, intent);
        ComposeMessageActivity a = last.setup().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Position of the first Cursor item in the list; throws if there is none.
     */
    private static int firstRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof android.database.Cursor) {
                return i;
            }
        }
        throw new AssertionError("no conversation row");
    }

    /** Background queries (AsyncQueryHandler) run on real worker threads: idle the main looper until done. */
    public static void waitFor(BooleanSupplier done) {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds or more. The last idle
        // and check after the loop let a condition that became true during the final sleep still
        // pass. An interrupt becomes an AssertionError.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
