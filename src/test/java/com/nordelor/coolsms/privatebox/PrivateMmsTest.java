/*
 * Robolectric tests that send and receive MMS for a private number end to end. setUp starts an
 * MmscStub, points the MMSC preference at it and makes Wi-Fi the active network; tearDown stops
 * the stub. openPrivateConversation moves a one-SMS thread into the box and opens it, and
 * sendFromPrivateConversation adds a subject so the message becomes an MMS, then sends it.
 * runTransactions collects the TransactionService starts and runs each one on the service's own
 * thread. privateMmsOnly requires the public MMS table to be empty and the private one to hold one
 * row. msg_box uses Android's Telephony values: 1 is inbox, 2 is sent, 4 is outbox.
 */
package com.nordelor.coolsms.privatebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.transaction.TransactionService;
import com.nordelor.coolsms.transaction.stub.MmscStub;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageListItem;
import com.nordelor.coolsms.transaction.PushReceiver;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.NotifyRespInd;
import com.nordelor.google.android.mms.pdu.PduBody;
import com.nordelor.google.android.mms.pdu.PduHeaders;
import com.nordelor.google.android.mms.pdu.PduPart;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** MMS to and from a private number, through TransactionService and the MMSC stand-in, kept in the private store. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMmsTest {

    private static final String NUMBER = "5551234567";
    private static final Uri PRIVATE_MMS = Uri.parse("content://com.nordelor.sms.provider.mms/private");

    private Context context;
    /**
     * The stub records the PDUs it receives, in order, in getReceived.
     */
    private MmscStub mmsc;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        PrivateStore.install();
        mmsc = MmscStub.start(context);
        // The stub's URL is only known after start, so it is written to preferences in each test;
        // other tests later swap it for a failing address.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_used_mms_apn_setting", true)
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        // The MMS route request needs a mobile network that Robolectric lacks; Wi-Fi skips it.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the stub never outlives its test.
        mmsc.stop();
    }

    /** The private conversation of NUMBER opened from the unlocked box (its SMS thread moved in). */
    private ComposeMessageActivity openPrivateConversation() throws Exception {
        HostProviders.addThread(context, NUMBER, "send me the plan");
        Activity box = PrivateConversationsTest.unlockedBox();
        PrivateConversationsTest.addTypedNumber(box, NUMBER);
        // Waits for both the move and the list row, because clicking before the row exists would
        // open nothing.
        PrivateStore.waitFor(() -> PrivateConversationsTest.count(context, PrivateConversationsTest.PRIVATE_SMS,
                NUMBER) == 1 && PrivateStore.texts(box.getWindow().getDecorView()).contains("send me the plan"));
        shadowOf((ListView) box.findViewById(android.R.id.list)).performItemClick(0);
        return Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(box).getNextStartedActivity())
                .setup().visible().get();
    }

    /** Types a subject (which makes the message an MMS) and a text in the private conversation and sends. */
    private void sendFromPrivateConversation() throws Exception {
        ComposeMessageActivity compose = openPrivateConversation();
        ComposeJobsTest.shareItem(compose, 28);
        ((EditText) compose.findViewById(R.id.inflated_subject)).setText("Plan");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Here it is");
        ShadowLooper.idleMainLooper();
        // Asserting MMS before sending separates a conversion failure from a transport failure.
        assertTrue(compose.getWorkingMessage().isMms());
        compose.findViewById(R.id.send_button).performClick();
        runTransactions();
    }

    /** The one MMS row of the private store (_id, msg_box, m_id); the public store holds none. */
    private Cursor privateMmsOnly() {
        Cursor c = context.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
        // The public MMS table must stay empty throughout.
        assertEquals(0, c.getCount());
        c.close();
        c = context.getContentResolver().query(PRIVATE_MMS, new String[] {"_id", "msg_box", "m_id"}, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        // The cursor is left on its row for the caller to read and close: column 0 is _id, 1 is
        // msg_box, 2 is m_id.
        return c;
    }

    @Test
    public void mmsToAPrivateNumberIsPostedAndKeptInThePrivateSentBox() throws Exception {
        sendFromPrivateConversation();

        // Exactly one PDU was posted.
        assertEquals(1, mmsc.getReceived().size());
        SendReq req = (SendReq) mmsc.getReceived().get(0);
        assertEquals("Plan", req.getSubject().getString());
        assertEquals(NUMBER, req.getTo()[0].getString());
        Cursor c = privateMmsOnly();
        // msg_box 2: the row sits in the private sent box.
        assertEquals(2, c.getInt(1));
        // m_id is non-null once the post has succeeded.
        assertTrue(c.getString(2) != null);
        c.close();
    }

    @Test
    public void privateMmsTheMmscCannotTakeStaysInThePrivateOutboxUntilResent() throws Exception {
        // An address where no MMSC answers, so the send fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_mmsc_mms_apn_setting", "http://127.0.0.1:1/mms").commit();
        sendFromPrivateConversation();
        Cursor c = privateMmsOnly();
        // msg_box 4: the failed message stays in the private outbox.
        assertEquals(4, c.getInt(1));
        long id = c.getLong(0);
        c.close();
        // The failure leaves one notification.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // The stub's URL is restored before the resend, so this time the post succeeds.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        assertTrue(SmsMmsDbUtils.resendMmsById(context, id, 1));
        runTransactions();
        assertEquals(1, mmsc.getReceived().size());
        c = privateMmsOnly();
        // privateMmsOnly still finds one row, now in the sent box, so the resend reused the stored
        // row.
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void mmsFromAPrivateNumberIsDownloadedIntoThePrivateInbox() throws Exception {
        // The number is marked private directly, without the box UI.
        PrivateBoxChecker.setContacts(java.util.Collections.singletonList(NUMBER));
        // AsyncTasks run inline, so the push handling finishes inside onReceive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SendReq message = new SendReq();
        message.setSubject(new EncodedStringValue("Plan"));
        // The stub stores this message as if sent from NUMBER; the push payload that deposit
        // returns announces it.
        message.addTo(new EncodedStringValue("5550000000"));
        message.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text_0.txt".getBytes());
        part.setData("Here it is".getBytes());
        message.setBody(new PduBody());
        message.getBody().addPart(part);
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", mmsc.deposit(message, NUMBER));
        // The receiver is called directly instead of through a broadcast.
        new PushReceiver().onReceive(context, push);
        ShadowLooper.idleMainLooper();
        runTransactions();

        Cursor c = privateMmsOnly();
        // msg_box 1: the downloaded message sits in the private inbox.
        assertEquals(1, c.getInt(1));
        c.close();
        c = context.getContentResolver().query(PRIVATE_MMS, new String[] {"m_type", "sub"}, null, null, null);
        assertTrue(c.moveToFirst());
        // The stored row is the retrieved message, not the notification, and it carries the
        // subject.
        assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, c.getInt(0));
        assertEquals("Plan", c.getString(1));
        c.close();
        // The app reported the retrieval to the MMSC with STATUS_RETRIEVED.
        assertEquals(PduHeaders.STATUS_RETRIEVED, ((NotifyRespInd) mmsc.getReceived().get(0)).getStatus());
    }

    @Test
    public void failedPrivateMmsShowsFailedAndTheListResendsItIntoThePrivateSentBox() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_mmsc_mms_apn_setting", "http://127.0.0.1:1/mms").commit();
        ComposeMessageActivity compose = openPrivateConversation();
        ComposeJobsTest.shareItem(compose, 28);
        ((EditText) compose.findViewById(R.id.inflated_subject)).setText("Plan");
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_button).performClick();
        runTransactions();
        ListView history = compose.findViewById(R.id.history);
        int[] at = {-1}; // the MMS row: its date has whole seconds, so it may sort before the SMS
        // Each poll scans the visible rows for the MMS row, because its place in the list can
        // vary.
        ComposeJobsTest.waitFor(() -> {
            for (int i = 0; i < history.getChildCount(); i++) {
                at[0] = ((MessageListItem) history.getChildAt(i)).getMessageItem().isMms() ? i : at[0];
            }
            return at[0] >= 0 && ((MessageListItem) history.getChildAt(at[0])).getMessageItem().isFailed();
        });
        // The row's status text is read through its private statusView field.
        assertEquals(context.getString(R.string.message_status_failed), ((android.widget.TextView)
                ReflectionHelpers.getField(history.getChildAt(at[0]), "statusView")).getText().toString());

        // The long press is made by calling the row's listener directly.
        history.getOnItemLongClickListener().onItemLongClick(history, history.getChildAt(at[0]), at[0],
                history.getItemIdAtPosition(at[0]));
        ShadowLooper.idleMainLooper();
        compose.mButtonBar.findViewById(R.id.btn6).performClick();
        ShadowLooper.idleMainLooper();
        android.view.View resend = ShadowDialog.getLatestDialog().findViewById(R.id.composemessage_menu_resend);
        // Resend is offered for the failed MMS.
        assertEquals(android.view.View.VISIBLE, resend.getVisibility());
        resend.performClick();
        ShadowLooper.idleMainLooper();
        // The stub's URL is restored after resend is chosen but before it is confirmed, so only
        // the confirmed send can reach it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
        runTransactions();
        // The stub's first PDU is the resent request, carrying the subject.
        assertEquals("Plan", ((SendReq) mmsc.getReceived().get(0)).getSubject().getString());
        Cursor c = privateMmsOnly();
        // The single private row has moved to the sent box.
        assertEquals(2, c.getInt(1));
        c.close();
    }

    /** Runs each TransactionService start on the service's own thread until it is done. */
    private void runTransactions() {
        java.util.List<Intent> starts = new java.util.ArrayList<>();
        // Drains every started service, keeps the TransactionService starts and polls until there
        // is at least one, since they can come from background work.
        ComposeJobsTest.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (TransactionService.class.getName().equals(i.getComponent().getClassName())) {
                    starts.add(i);
                }
            }
            return !starts.isEmpty();
        });
        for (Intent i : starts) {
            // Each start must carry dbSrc 1, the same extra the box puts on the conversations it
            // opens.
            assertEquals(1, i.getIntExtra("dbSrc", 0));
            ServiceController<TransactionService> sc = Robolectric.buildService(TransactionService.class, i)
                    .create().startCommand(0, 1);
            // The service works on its HandlerThread field named thread; idling that looper runs
            // the transaction, and idling the main looper then runs what it posts back.
            Looper looper = ((android.os.HandlerThread) ReflectionHelpers.getField(sc.get(), "thread")).getLooper();
            shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
    }
}
