/*
 * Tests the actions on messages in an open thread. setUp seeds one thread with the SMS "First" and
 * "Second", opens it from the launcher and waits for two laid-out history rows. select
 * long-presses a row to enter selection mode. Tests then press the batch bar buttons (btn2 delete,
 * btn4 forward, btn5 copy, btn6 more) or items of the more dialog. Results are checked in the sms
 * provider through rows, on the clipboard, in started intents or in dialogs. The quick-text tests
 * open share item 22 and drive its phrase dialog and edit screen.
 */
package com.nordelor.coolsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Long press on a message, then the batch bar; and the quick-text phrases of the share grid. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private Application app;
    private ComposeMessageActivity compose;
    private ListView history;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        HostProviders.addThread(app, "5551234567", "First", "Second");
        compose = ComposeJobsTest.openThreadFromLauncher();
        history = compose.findViewById(R.id.history);
        // Waits on laid-out children, not the adapter count, because select and the click steps
        // use getChildAt.
        ComposeJobsTest.waitFor(() -> history.getChildCount() == 2);
    }

    @Test
    public void deleteOfTheSelectedMessageRemovesIt() {
        select(0);
        // Delete must ask for confirmation. Once confirmed, the row leaves both the provider and
        // the list, the bar hides and no row stays checked.
        compose.mButtonBar.findViewById(R.id.btn2).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_positive).performClick();
        ComposeJobsTest.waitFor(() -> rows("body = 'First'") == 0 && history.getCount() == 1);
        assertEquals(1, rows("body = 'Second'"));
        assertEquals(android.view.View.GONE, compose.mButtonBar.getVisibility());
        assertEquals(0, compose.getCheckedItemCount());
    }

    @Test
    public void tapAddsToTheSelectionThenLockBothAndCopyOne() {
        select(0);
        // A tap during selection adds row 1. Locking from the more menu must lock both stored
        // rows.
        history.performItemClick(history.getChildAt(1), 1, history.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        assertEquals(2, compose.getCheckedItemCount());
        more(R.id.composemessage_menu_lock);
        ComposeJobsTest.waitFor(() -> rows("locked = 1") == 2);

        // select asserts exactly one checked row, so locking must have ended the earlier
        // selection.
        select(1);
        compose.mButtonBar.findViewById(R.id.btn5).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        assertEquals("Second", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forwardOpensANewMessageWithTheBody() {
        select(1);
        // Forward starts an intent that resolves to an activity whose targetActivity is
        // ComposeMessageActivity. The intent is readdressed to the class itself before open builds
        // it. The new screen must hold the body and show the recipients editor.
        compose.mButtonBar.findViewById(R.id.btn4).performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(compose).getNextStartedActivity();
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
        assertEquals(ComposeMessageActivity.class.getName(), target.activityInfo.targetActivity);
        ComposeMessageActivity forward = ComposeJobsTest.open(next.setClassName(app, ComposeMessageActivity.class.getName()));
        assertEquals("Second", ((EditText) forward.findViewById(R.id.embedded_text_editor)).getText().toString());
        assertTrue(forward.findViewById(R.id.recipients_editor).isShown());
    }

    @Test
    public void copyOfTwoMessagesOneAPictureLeavesNoNullInTheText() throws Exception {
        selectSecondAndAPicture();
        compose.mButtonBar.findViewById(R.id.btn5).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        // The picture MMS adds no text and no "null": the copied text is "Second" followed by one
        // newline.
        assertEquals("Second\n", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forwardOfTwoMessagesOneAPictureLeavesNoNullInTheText() throws Exception {
        selectSecondAndAPicture();
        compose.mButtonBar.findViewById(R.id.btn4).performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(compose).getNextStartedActivity();
        // Forwarding the same pair passes that same text in the "sms_body" extra.
        assertEquals("Second\n", next.getStringExtra("sms_body"));
    }

    /** Adds a picture-only MMS (no text body) after the two SMS and checks "Second" and it. */
    private void selectSecondAndAPicture() throws Exception {
        // The PNG-only part has no text. Dated 60 seconds ahead, the MMS sorts after both SMS and
        // becomes row 2.
        com.nordelor.google.android.mms.pdu.RetrieveConf conf = new com.nordelor.google.android.mms.pdu.RetrieveConf();
        conf.setFrom(new com.nordelor.google.android.mms.pdu.EncodedStringValue("5551234567"));
        conf.setDate(System.currentTimeMillis() / 1000 + 60);
        com.nordelor.google.android.mms.pdu.PduBody body = new com.nordelor.google.android.mms.pdu.PduBody();
        com.nordelor.google.android.mms.pdu.PduPart part = new com.nordelor.google.android.mms.pdu.PduPart();
        part.setContentType("image/png".getBytes());
        part.setContentLocation("door.png".getBytes());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        part.setData(png.toByteArray());
        body.addPart(part);
        conf.setBody(body);
        com.nordelor.google.android.mms.pdu.PduPersister.getPduPersister(0)
                .persist(conf, android.provider.Telephony.Mms.Inbox.CONTENT_URI);
        // A third laid-out row shows the MMS has been loaded into the list.
        ComposeJobsTest.waitFor(() -> history.getChildCount() == 3);
        select(1);
        history.performItemClick(history.getChildAt(2), 2, history.getItemIdAtPosition(2));
        ShadowLooper.idleMainLooper();
        assertEquals(2, compose.getCheckedItemCount());
    }

    @Test
    public void phoneButtonDialsTheRecipient() {
        // The dial intent must carry the thread's number as a tel: URI.
        compose.findViewById(R.id.phone_button).performClick();
        android.content.Intent dial = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
    }

    @Test
    public void moreMenuShowsDetails() {
        select(0);
        // The details dialog must show the sender's number.
        more(R.id.composemessage_menu_detail);
        String details = ComposeJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("5551234567"));
    }

    /** The batch bar's more button, then the given menu item. */
    private void more(int item) {
        // btn6 opens the more dialog; the item is then found in it by id.
        compose.mButtonBar.findViewById(R.id.btn6).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void quickTextInsertsThePhrase() {
        ComposeJobsTest.shareItem(compose, 22);
        Dialog phrases = ShadowDialog.getLatestDialog();
        ListView list = phrases.findViewById(R.id.dialog_list_View);
        ComposeJobsTest.waitFor(() -> list.getCount() > 0);
        // The first phrase's text, trimmed of the newline texts appends, must end up in the
        // message editor.
        String phrase = ComposeJobsTest.texts(list.getAdapter().getView(0, null, list)).trim();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        String text = ((EditText) compose.findViewById(R.id.embedded_text_editor)).getText().toString();
        assertEquals(phrase, text.trim());
    }

    @Test
    public void quickTextEditScreenAddsEditsAndDeletesPhrases() {
        ComposeJobsTest.shareItem(compose, 22);
        // The edit button must start QuickTextEditActivity, which the test builds from the
        // captured intent. It waits for more than one phrase before taking the count n.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(QuickTextEditActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<QuickTextEditActivity> edit =
                org.robolectric.Robolectric.buildActivity(QuickTextEditActivity.class, next).setup().visible();
        ListView list = edit.get().findViewById(R.id.list);
        ComposeJobsTest.waitFor(() -> list.isShown() && list.getCount() > 1);
        int n = list.getCount();

        // Adding one phrase makes the count n + 1. Tapping row 0 opens its edit dialog. Deleting
        // row 1 after confirmation brings the count back to n.
        edit.get().findViewById(R.id.add).performClick();
        answer("Running late");
        assertEquals(n + 1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        answer("On the bus");
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(n, list.getCount());
        // The edit screen is torn down before the phrase dialog is opened again in the compose
        // screen.
        edit.pause().stop().destroy();

        ComposeJobsTest.shareItem(compose, 22);
        ListView phrases = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_View);
        String shown = ComposeJobsTest.texts(phrases);
        // The reopened dialog must list "On the bus" first and still contain "Running late".
        assertTrue(shown, shown.startsWith("On the bus\n") && shown.contains("Running late"));
    }

    /** Types into the open phrase dialog and presses OK. */
    private static void answer(String text) {
        // Idles first so the dialog posted by the preceding click exists before it is looked up.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText box = d.findViewById(R.id.mid_editbox);
        box.setText(text);
        d.findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A long press enters selection with that row checked. */
    private void select(int position) {
        // Calls the long-click listener directly with the row's child view, then requires exactly
        // one checked row.
        history.getOnItemLongClickListener().onItemLongClick(history, history.getChildAt(position), position,
                history.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        assertEquals(1, compose.getCheckedItemCount());
    }

    private int rows(String where) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void resendOfAFailedSmsQueuesItAndSmsManagerSendsIt() {
        android.content.ContentValues failed = new android.content.ContentValues();
        // Marks "Second" with type 5. The wait holds until the list item reports it as failed, the
        // state in which the more menu must show resend.
        failed.put("type", 5);
        app.getContentResolver().update(Uri.parse("content://sms"), failed, "body = 'Second'", null);
        ComposeJobsTest.waitFor(() -> ((MessageListItem) history.getChildAt(1)).getMessageItem().isFailed());
        select(1);
        compose.mButtonBar.findViewById(R.id.btn6).performClick();
        ShadowLooper.idleMainLooper();
        android.view.View resend = ShadowDialog.getLatestDialog().findViewById(R.id.composemessage_menu_resend);
        assertTrue(resend.getVisibility() == android.view.View.VISIBLE);
        resend.performClick();
        ShadowLooper.idleMainLooper();
        // Confirms the resend. runService then processes the queued send so the message reaches
        // SmsManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
        com.nordelor.coolsms.transaction.SendSmsTest.runService();
        android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
        // The last send went out as multipart, so the parts are joined before comparing with the
        // body. Afterwards exactly one "Second" row must have type 4.
        assertEquals("Second", String.join("",
                org.robolectric.Shadows.shadowOf(sms).getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(1, rows("body = 'Second' AND type = 4"));
    }
}
