package com.nordelor.coolsms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.transaction.stub.MmscStub;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageListItem;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.SendReq;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** MMS from the compose screen, through TransactionService to the MMSC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendMmsTest {

    private Application app;
    /**
     * A new stub is started before each test and stopped after it, so getReceived only holds PDUs
     * posted during the current test.
     */
    private MmscStub mmsc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        mmsc = MmscStub.start(app);
        // Both keys go in one commit, so the stub's URL is in place before any test taps send;
        // later tests overwrite only the URL key.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_used_mms_apn_setting", true)
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        // The MMS route request needs a mobile network that Robolectric lacks; Wi-Fi skips it.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    @Test
    public void subjectMakesAnMmsThatThePostSendsAndMovesToSent() {
        // Seeds a conversation with this number and one message, so the launcher has a thread to
        // open.
        HostProviders.addThread(app, "5551234567", "Send me the plan");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        // Share item 28 attaches the shared picture, as sendPicture does; with the subject added,
        // the message is expected to become an MMS.
        ComposeJobsTest.shareItem(compose, 28);
        ComposeJobsTest.type(compose.findViewById(R.id.inflated_subject), "New lock");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Here it is");
        // Idling the main looper lets the subject and text changes reach the working message
        // before isMms is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(compose.getWorkingMessage().isMms());
        compose.findViewById(R.id.send_button).performClick();

        // runTransactions waits until at least one TransactionService start appears and runs it;
        // the stub records one SendReq per post.
        runTransactions();
        List<GenericPdu> got = mmsc.getReceived();
        assertEquals(1, got.size());
        SendReq req = (SendReq) got.get(0);
        assertEquals("New lock", req.getSubject().getString());
        assertEquals("5551234567", req.getTo()[0].getString());
        // Only the first row is read; msg_box 2 is the sent box, and a non-null m_id shows that a
        // message id was stored on the row.
        Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), new String[] {"msg_box", "m_id"},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertTrue(c.getString(1) != null);
        c.close();
    }

    @Test
    public void pickedPictureIsPostedAsAnImagePart() throws Exception {
        HostProviders.addThread(app, "5551234567", "Show me");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        // Item 25 starts a picker for a result instead of attaching directly, so its intent is
        // captured to send the result back to it.
        ComposeJobsTest.shareItem(compose, 25);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        // A real 40x30 PNG is written so the picked path points at decodable image data.
        java.io.File png = new java.io.File(app.getFilesDir(), "door.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is a list of FileInfo bundles under result_arraylist; only
        // thumbnailPath is set, pointing at the PNG.
        com.nordelor.coolsms.bigmms.media.dataentry.FileInfo info = new com.nordelor.coolsms.bigmms.media.dataentry.FileInfo();
        info.thumbnailPath = png.getPath();
        ArrayList<android.os.Bundle> picked = new ArrayList<>();
        picked.add(info.toBundles());
        shadowOf(compose).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("result_arraylist", picked));
        // The attachment is handled asynchronously, so the test waits for a slideshow on the
        // working message before tapping send.
        ComposeJobsTest.waitFor(() -> compose.getWorkingMessage().getSlideshow() != null);
        compose.findViewById(R.id.send_button).performClick();

        runTransactions();
        SendReq req = (SendReq) mmsc.getReceived().get(0);
        StringBuilder types = new StringBuilder();
        // Each part's content type is joined with spaces, so a failed assertion shows every type
        // that was posted.
        for (int i = 0; i < req.getBody().getPartsNum(); i++) {
            types.append(new String(req.getBody().getPart(i).getContentType())).append(' ');
        }
        assertTrue(types.toString(), types.toString().contains("image/png"));
    }

    @Test
    public void failedMmsShowsFailedAndTheListResendsIt() {
        ComposeMessageActivity compose = openThreadWithADeadMmsServer();
        sendPicture(compose, "Plan");
        android.widget.ListView history = compose.findViewById(R.id.history);
        int[] at = {-1}; // the MMS row: its date has whole seconds, so it may sort before the SMS
        // Each pass rescans the visible rows and keeps the index of the last MMS one; the wait
        // ends only when that row reports failed.
        ComposeJobsTest.waitFor(() -> {
            for (int i = 0; i < history.getChildCount(); i++) {
                at[0] = ((MessageListItem) history.getChildAt(i)).getMessageItem().isMms() ? i : at[0];
            }
            return at[0] >= 0 && ((MessageListItem) history.getChildAt(at[0])).getMessageItem().isFailed();
        });
        // statusView is read by reflection, and its text must equal the failed status string.
        assertEquals(app.getString(R.string.message_status_failed), ((android.widget.TextView)
                ReflectionHelpers.getField(history.getChildAt(at[0]), "statusView")).getText().toString());

        // A long press selects the MMS row, then btn6 in the button bar opens the dialog that
        // holds the resend entry.
        history.getOnItemLongClickListener().onItemLongClick(history, history.getChildAt(at[0]), at[0],
                history.getItemIdAtPosition(at[0]));
        ShadowLooper.idleMainLooper();
        compose.mButtonBar.findViewById(R.id.btn6).performClick();
        ShadowLooper.idleMainLooper();
        android.view.View resend = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.composemessage_menu_resend);
        assertEquals(android.view.View.VISIBLE, resend.getVisibility());
        resend.performClick();
        ShadowLooper.idleMainLooper();
        // The URL is pointed back at the stub before confirming, so the resend reaches a live
        // server.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
        runTransactions();
        // get(0) is the resend, because the first attempt went to the closed port and never
        // reached the stub.
        assertEquals("Plan", ((SendReq) mmsc.getReceived().get(0)).getSubject().getString());
        Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), new String[] {"msg_box"},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
    }

    @Test
    public void failedMmsIsNotSentAgainWithTheNextOne() {
        ComposeMessageActivity compose = openThreadWithADeadMmsServer();
        sendPicture(compose, "Plan");

        // Restoring the stub URL between the two sends means only later posts can reach it;
        // exactly one PDU, with subject Second, shows the failed message was not sent along with
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        sendPicture(compose, "Second");
        assertEquals(1, mmsc.getReceived().size());
        assertEquals("Second", ((SendReq) mmsc.getReceived().get(0)).getSubject().getString());
    }

    /** A thread opened from the launcher while the MMS server setting points at a closed port. */
    private ComposeMessageActivity openThreadWithADeadMmsServer() {
        // Only the URL is overwritten; the used-APN flag from setUp stays true.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_mmsc_mms_apn_setting", "http://127.0.0.1:1/mms").commit();
        HostProviders.addThread(app, "5551234567", "Send me the plan");
        return ComposeJobsTest.openThreadFromLauncher();
    }

    /** Attaches the shared picture with the subject, sends it and runs the MMS service. */
    private void sendPicture(ComposeMessageActivity compose, String subject) {
        ComposeJobsTest.shareItem(compose, 28);
        ((EditText) compose.findViewById(R.id.inflated_subject)).setText(subject);
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        runTransactions();
    }

    /** Runs each TransactionService start on the service's own thread until it is done. */
    private void runTransactions() {
        // Started-service intents are drained on each pass and only TransactionService ones are
        // kept; waitFor repeats until one is found, so the caller must already have triggered a
        // send.
        List<Intent> starts = new ArrayList<>();
        ComposeJobsTest.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (TransactionService.class.getName().equals(i.getComponent().getClassName())) {
                    starts.add(i);
                }
            }
            return !starts.isEmpty();
        });
        for (Intent i : starts) {
            // startCommand(0, 1) passes flags 0 and start id 1 to a new service instance for each
            // captured intent.
            ServiceController<TransactionService> sc = Robolectric.buildService(TransactionService.class, i)
                    .create().startCommand(0, 1);
            // The service's private thread field holds a HandlerThread; idling its looper runs the
            // queued transaction, and idling the main looper then delivers what it posted back.
            Looper looper = ((android.os.HandlerThread) ReflectionHelpers.getField(sc.get(), "thread")).getLooper();
            shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
    }
}
