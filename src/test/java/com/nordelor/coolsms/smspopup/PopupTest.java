/*
 * Drives SmsPopupActivity through received SMS. deliver() broadcasts an SMS_DELIVER intent built
 * from a PDU and runs the receiver service, which starts the popup. setUp opens the popup on Ann's
 * message and hands it Bob's through a new intent, so tests begin at "1/2" with two threads.
 * Clicks, swipes and drags on its views are then checked against the SMS provider (read marks,
 * drafts, deleted rows), against activities started from the application, and against the
 * SmsManager shadow. Work the popup hands off runs only when the test drains the started services
 * with runUtilsService or runSendService.
 */
package com.nordelor.coolsms.smspopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.util.PendingMessageTracker;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** The popup that a received SMS opens: reply, delete, read marks, open, call, paging. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private static final String ANN = "5551230001";
    private static final String BOB = "5551230002";

    /**
     * The static counter keeps growing from test to test in the same run and goes into every
     * message body, so no two tests deliver the same text.
     */
    private static int run;

    private Application app;
    /**
     * Holds setUp's popup; the helpers view, text, touch and swipeLeft all act on it.
     */
    private ActivityController<SmsPopupActivity> popup;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // The send service keeps its state per process; each test starts with a new provider.
        ReflectionHelpers.setStaticField(com.nordelor.coolsms.transaction.SmsReceiverService.class, "pendingUri",
                null);
        // Forgets any message still tracked as pending from an earlier test.
        PendingMessageTracker.getInstance().clearPending();
        // Two messages from two senders: the popup opens on the first and adds the second. The
        // texts differ from test to test, or the duplicate check of the process drops them.
        run++;
        Intent first = receive(ANN, "Are you coming tonight " + run);
        Intent second = receive(BOB, "Meeting moved to ten " + run);
        // The first message's start intent creates the popup; the second reaches it as a new
        // intent, as it would for a popup already open.
        popup = Robolectric.buildActivity(SmsPopupActivity.class, first).setup();
        popup.newIntent(second);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipeMovesToTheNextThreadAndQuickReplyAnswersIt() {
        // The counter shows the position among shown threads over their total.
        assertEquals("1/2", text(R.id.numtip_smspopup));
        assertEquals(ANN, text(R.id.contactphone_smspopup));
        // Moves to the second thread before replying, so the reply must go to Bob and not to the
        // first sender.
        swipeLeft();
        assertEquals("2/2", text(R.id.numtip_smspopup));
        assertEquals(BOB, text(R.id.contactphone_smspopup));

        ((EditText) view(R.id.edit_smspopup)).setText("See you there");
        view(R.id.send_smspopup).performClick();
        // Runs the popup action service that the send click started.
        runUtilsService();
        // The send service starts from the broadcast that the reply's service sends; it is run
        // until SmsManager has the text.
        ComposeJobsTest.waitFor(() -> {
            // Each poll drains the started services again, since the send service may be queued
            // only after an earlier round ran.
            runSendService();
            return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null;
        });

        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(BOB, sent.getDestinationAddress());
        assertEquals("See you there", String.join("", sent.getParts()));
        // Only the answered thread is marked read: Bob's message reads 1 while Ann's stays 0.
        assertEquals(1, read(BOB));
        assertEquals(0, read(ANN));
    }

    @Test
    public void swipeOnAMessageMovesAndOpensNothingWhileATapOpens() {
        // Makes the popup visible so its views have window positions for touch to aim at.
        popup.visible();
        ShadowLooper.idleMainLooper();
        // A drag of a quarter width leftward over the second child moves the popup from the first
        // thread to the second.
        touch(message(ANN).getChildAt(1), -0.25f); // the time line
        assertEquals("2/2", text(R.id.numtip_smspopup));
        // A quarter-width drag rightward over the first child moves back to the first thread.
        touch(message(BOB).getChildAt(0), 0.25f); // the text
        assertEquals("1/2", text(R.id.numtip_smspopup));
        // Neither drag opened anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A press and lift with no movement is a tap; it opens Ann's conversation, whose data URI
        // ends in her thread id.
        touch(message(ANN).getChildAt(0), 0);
        assertEquals(threadOf(ANN), ContentUris.parseId(shadowOf(app).getNextStartedActivity().getData()));
    }

    @Test
    public void deleteRemovesTheThreadAndClosingMarksTheOtherRead() {
        view(R.id.delete_smspopup).performClick();
        // The delete needs the dialog's confirmation before anything is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        // The deletion runs in the action service; read then returns -1 because Ann's row is gone.
        runUtilsService();
        assertEquals(-1, read(ANN));
        assertEquals(BOB, text(R.id.contactphone_smspopup));

        view(R.id.close_smspopup).performClick();
        // Closing is followed by pause and stop, as the lifecycle would do.
        popup.pause().stop();
        // The read marks made on closing are applied by the action service run here.
        runUtilsService();
        assertEquals(1, read(BOB));
    }

    @Test
    public void todoKeepsTheThreadUnreadWhileClosingMarksTheShownOnesRead() {
        // Two left swipes, starting from the first of two threads.
        swipeLeft();
        swipeLeft();
        view(R.id.todo_smspopup).performClick();
        assertEquals(BOB, text(R.id.contactphone_smspopup));
        view(R.id.close_smspopup).performClick();
        popup.pause().stop();
        runUtilsService();

        // Ann's message is still unread, while Bob's, shown when the popup closed, is read.
        assertEquals(0, read(ANN));
        assertEquals(1, read(BOB));
    }

    @Test
    public void openShowsTheConversationAndThePhotoCallsTheSender() {
        view(R.id.contactphoto_smspopup).performClick();
        // Tapping the photo asks for confirmation before calling.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the sender's number as a tel: URI.
        assertEquals("tel:" + ANN, call.getDataString());

        view(R.id.open_smspopup).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(threadOf(ANN), ContentUris.parseId(open.getData()));
        // Opening the conversation also finishes the popup.
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void closingKeepsTheTypedTextAsDraftWhichHoldsBackTheNextPopup() {
        ((EditText) view(R.id.edit_smspopup)).setText("Half written");
        view(R.id.close_smspopup).performClick();
        // Closing and stopping the popup with text in the reply box saves that text as a draft.
        popup.pause().stop();

        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/draft"),
                new String[] { "thread_id", "body" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The draft belongs to Ann's thread, the one shown when the popup closed.
        assertEquals(threadOf(ANN), c.getLong(0));
        assertEquals("Half written", c.getString(1));
        c.close();

        deliver("5551230003", "Anyone home " + run);
        // A message from a new sender starts no popup after the draft was saved.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSingleMessageShowsItsSenderAndCloseClosesThePopup() {
        // Setup's popup is torn down completely, so only the single-message popup below is live.
        popup.pause().stop().destroy();
        // The contact exists before the message arrives, so the sender can be shown by name.
        HostProviders.addContact(app, "Harbour Cafe", "5551230004");
        ActivityController<SmsPopupActivity> single = Robolectric.buildActivity(SmsPopupActivity.class,
                receive("5551230004", "Lunch at the harbour cafe at one? " + run)).setup().visible();
        ShadowLooper.idleMainLooper();

        View name = single.get().findViewById(R.id.contactname_smspopup);
        // The name is polled for because it may be filled in after setup returns.
        ComposeJobsTest.waitFor(() -> "Harbour Cafe".equals(String.valueOf(((TextView) name).getText())));
        assertTrue(name.isShown());
        assertTrue(single.get().findViewById(R.id.contactphone_smspopup).isShown());
        assertEquals("5551230004",
                String.valueOf(((TextView) single.get().findViewById(R.id.contactphone_smspopup)).getText()));
        // With one message, the position counter is hidden.
        assertFalse(single.get().findViewById(R.id.numtip_smspopup).isShown());

        View close = single.get().findViewById(R.id.close_smspopup);
        assertTrue(close.isShown());
        close.performClick();
        assertTrue(single.get().isFinishing());
    }

    /**
     * Delivers the message and takes the popup start intent it produced; the assertion fails if
     * the next started activity is not the popup.
     */
    private Intent receive(String from, String body) {
        deliver(from, body);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsPopupActivity.class.getName(), shown.getComponent().getClassName());
        return shown;
    }

    /**
     * A single 3gpp PDU is broadcast as a delivered SMS; idling lets the receiver start its
     * service, which is then run to store the message.
     */
    private void deliver(String from, String body) {
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
        deliver.putExtra("pdus", new Object[] { ReceiveSmsTest.Pdus.deliver(from, body, 0, 0) });
        deliver.putExtra("format", "3gpp");
        app.sendBroadcast(deliver);
        ShadowLooper.idleMainLooper();
        ReceiveSmsTest.runService(ReceiveSmsTest.nextService(app, SmsReceiverService.class));
    }

    /** Runs every popup action the activity started, in order. */
    private void runUtilsService() {
        // Drains the whole started-service queue but runs only the popup action services; other
        // services found here are dropped and never run.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (SmsPopupUtilsService.class.getName().equals(i.getComponent().getClassName())) {
                ServiceController<SmsPopupUtilsService> sc = Robolectric.buildService(SmsPopupUtilsService.class, i)
                        .create().startCommand(0, 1);
                // The service's work is posted to its own handler thread looper, so nothing
                // happens until that looper is idled.
                Looper looper = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        // Idles the main looper so results the services post back are handled before the test
        // continues.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the send service that the queued reply started, up to SmsManager. */
    private void runSendService() {
        // Same draining as runUtilsService, but only the send service runs; popup action services
        // found here are dropped.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (com.nordelor.coolsms.transaction.SmsReceiverService.class.getName()
                    .equals(i.getComponent().getClassName())) {
                ServiceController<com.nordelor.coolsms.transaction.SmsReceiverService> sc = Robolectric
                        .buildService(com.nordelor.coolsms.transaction.SmsReceiverService.class, i)
                        .create().startCommand(0, 1);
                // Each send service instance works on its own looper, idled here until SmsManager
                // is called.
                Looper looper = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void swipeLeft() {
        View flipper = view(R.id.msg_smspopup);
        long t = SystemClock.uptimeMillis();
        // A fling from x 300 to x 40 within 50 ms: 260 pixels leftward, with a 10-pixel vertical
        // drift.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 110, 0));
    }

    /** The popup's view of the sender's message. */
    private PopupMessageItemView message(String from) {
        // Each thread's page carries its sender's address as tag, and the message view is that
        // page's first child.
        return (PopupMessageItemView) ((LinearLayoutForListView) view(R.id.msg_smspopup).findViewWithTag(from))
                .getChildAt(0);
    }

    /** A finger on the view's middle, moved across the part of its width and lifted, in the popup's window. */
    private void touch(View v, float part) {
        // Example: a 200x50 view at window position (0, 100) with part -0.25 is pressed at (100,
        // 125) and lifted at (50, 125), with events 20 ms apart.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        float dx = part * v.getWidth();
        long t = SystemClock.uptimeMillis();
        // Events go to the activity, not to the view, so the popup's own touch handling decides
        // between a drag and a tap.
        popup.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        popup.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        popup.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The read mark of the sender's received SMS, -1 when it is gone. */
    private int read(String from) {
        // Only the first matching inbox row is read.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "read" },
                "address = ?", new String[] { from }, null);
        try {
            // An empty cursor means the sender's message was deleted, reported as -1.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private long threadOf(String from) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "thread_id" },
                "address = ?", new String[] { from }, null);
        try {
            // The result of moveToFirst is not checked, so a sender with no inbox row makes
            // getLong fail.
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private View view(int id) {
        return popup.get().findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }
}
