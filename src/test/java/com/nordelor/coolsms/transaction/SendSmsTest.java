package com.nordelor.coolsms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.smspopup.ReceiveSmsTest;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Send an SMS from an open conversation: SmsMessageSender, SmsReceiver, SmsReceiverService, SmsManager. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

    /**
     * Every test sends to this one address, which is also what lastSent's destination is compared
     * with.
     */
    private static final String TO = "5551234567";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // The service's send state is static (one per process); each test starts with a new provider.
        ReflectionHelpers.setStaticField(SmsReceiverService.class, "pendingUri", null);
        // The tracker is a singleton, so it too is cleared before each test.
        com.nordelor.coolsms.util.PendingMessageTracker.getInstance().clearPending();
    }

    @Test
    public void sendButtonQueuesSendsAndMarksSentOnResult() throws Exception {
        long thread = HostProviders.addThread(app, TO, "Are you there?");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        typeAndSend(compose, "Yes, at the door");

        // Right after the tap the row is queued (6), because the service has not run yet.
        assertEquals(6, typeOf("Yes, at the door"));
        // One service run moves the row to the outbox (4) and hands the text to SmsManager.
        runService();
        assertEquals(4, typeOf("Yes, at the door"));
        ShadowSmsManager.TextMultipartParams sent = lastSent();
        assertEquals(TO, sent.getDestinationAddress());
        assertEquals("Yes, at the door", String.join("", sent.getParts()));

        // Firing the first sent intent with RESULT_OK acts as the radio's confirmation; a second
        // service run handles it and marks the row sent (2).
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        runService();
        assertEquals(2, typeOf("Yes, at the door"));
    }

    @Test
    public void secondMessageInTheSameScreenIsSentToo() {
        // Passes only if typeAndSend's wait finds a row for each body, so the second send from the
        // same screen must write its own row.
        HostProviders.addThread(app, TO, "Where are you?");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        typeAndSend(compose, "Running late");
        typeAndSend(compose, "Ten minutes");
    }

    @Test
    public void withDeliveryReportsTheNetworksReportMarksTheSmsDelivered() throws Exception {
        // With delivery reports on, exactly one delivery intent is expected for this single-part
        // message.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_sms_receiving_reports", true).commit();
        HostProviders.addThread(app, TO, "Did it arrive?");
        typeAndSend(ComposeJobsTest.openThreadFromLauncher(), "Tell me when it does");
        runService();
        assertEquals(1, lastSent().getDeliveryIntents().size());

        // The radio fills the network's status report into the app's own delivery intent.
        Intent report = new Intent().putExtra("pdu", ReceiveSmsTest.Pdus.statusReport(TO, 0x00)).putExtra("format", "3gpp");
        lastSent().getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, report);
        ShadowLooper.idleMainLooper();
        // The status report is handled by the smspopup SmsReceiverService, a different class from
        // this package's, so ReceiveSmsTest's helpers run it; status 0 is the platform's complete
        // value.
        ReceiveSmsTest.runService(ReceiveSmsTest.nextService(app, com.nordelor.coolsms.smspopup.SmsReceiverService.class));
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"status"},
                "body = ?", new String[] {"Tell me when it does"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void failedResultMarksFailedAndNotifies() throws Exception {
        queue("Ping");
        // A generic failure result marks the row failed (5) and posts exactly one notification.
        lastSent().getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        runService();
        assertEquals(5, typeOf("Ping"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void radioOffKeepsItQueued() throws Exception {
        queue("Later");
        // After a radio-off result the row goes back to queued (6) instead of failed.
        lastSent().getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        runService();
        assertEquals(6, typeOf("Later"));
    }

    @Test
    public void longTextIsDividedIntoParts() throws Exception {
        // 400 'x' characters do not fit one message, so the text is split into three parts whose
        // join must equal the original.
        String text = new String(new char[400]).replace('\0', 'x');
        queue(text);
        List<String> parts = lastSent().getParts();
        assertEquals(3, parts.size());
        assertEquals(text, String.join("", parts));
    }

    /** Queues text to TO as the compose screen's send does, and runs the service up to SmsManager. */
    private void queue(String text) throws Exception {
        long thread = HostProviders.addThread(app, TO, "hello");
        // Skips the UI; afterwards the row is expected in the outbox (4), ready for a test to fire
        // its sent intent.
        new SmsMessageSender(app, new String[] {TO}, text, thread, -1, 0).send(thread);
        runService();
        assertEquals(4, typeOf(text));
    }

    private static ShadowSmsManager.TextMultipartParams lastSent() {
        // Fails the test if SmsManager has not yet been asked to send a multipart text.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        return sent;
    }

    /** Types into the compose editor and taps send, as the user does. */
    static void typeAndSend(ComposeMessageActivity compose, String text) {
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        editor.setText(text);
        // Idling lets the editor's text reach the working message before send is tapped.
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        // WorkingMessage.send writes the rows on its own thread.
        ComposeJobsTest.waitFor(() -> count("body = ?", text) > 0);
    }

    /**
     * Returns how many SMS rows match the selection, and closes the cursor even if getCount
     * throws.
     */
    public static int count(String where, String arg) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                null, where, new String[] {arg}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Reads the type of the first row with this body, and fails with a message naming the body if
     * no row exists.
     */
    private int typeOf(String body) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"type"},
                "body = ?", new String[] {body}, null);
        try {
            assertTrue("no row for " + body, c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Runs the SmsReceiverService starts that the receiver made, on the service's own looper. */
    public static void runService() {
        // Same drain-and-wait pattern as the MMS test's runTransactions, keeping only this
        // package's SmsReceiverService starts.
        Application app = RuntimeEnvironment.getApplication();
        java.util.List<Intent> starts = new java.util.ArrayList<>();
        ComposeJobsTest.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (SmsReceiverService.class.getName().equals(i.getComponent().getClassName())) {
                    starts.add(i);
                }
            }
            return !starts.isEmpty();
        });
        for (Intent i : starts) {
            ServiceController<SmsReceiverService> sc = Robolectric.buildService(SmsReceiverService.class, i)
                    .create().startCommand(0, 1);
            // mServiceLooper is the service's private worker looper; idling it runs the queued
            // work, then the main looper delivers anything posted back.
            Looper looper = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
            shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
    }
}
