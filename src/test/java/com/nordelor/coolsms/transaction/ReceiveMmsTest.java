/*
 * Exercises received MMS end to end. A message is deposited with MmscStub, which returns the
 * m-notification-ind bytes. push hands those bytes to PushReceiver as a WAP push, and
 * runTransactionService runs the resulting TransactionService start, which performs the download
 * and the answers to the MMSC. Assertions read the MMS provider and its parts, the PDUs the MMSC
 * received in order, notifications, and the conversation screen opened through ComposeJobsTest.
 * setUp points the app at the MMSC URL over an active Wi-Fi network and makes AsyncTasks run on
 * the calling thread; tearDown stops the MMSC.
 */
package com.nordelor.coolsms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.transaction.stub.MmscStub;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.INewReadMMSActivity;
import com.nordelor.coolsms.ui.MessageListItem;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.NotifyRespInd;
import com.nordelor.google.android.mms.pdu.PduBody;
import com.nordelor.google.android.mms.pdu.PduHeaders;
import com.nordelor.google.android.mms.pdu.PduPart;
import com.nordelor.google.android.mms.pdu.ReadRecInd;
import com.nordelor.google.android.mms.pdu.SendReq;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Received MMS: WAP_PUSH_DELIVER of an m-notification-ind, download from the MMSC stand-in, read report. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMmsTest {

    private Application app;
    private MmscStub mmsc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // A new MmscStub for each test keeps getReceived limited to the PDUs from that test.
        mmsc = MmscStub.start(app);
        // The custom MMS APN flag and the MMSC URL direct downloads to this test's MMSC.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_used_mms_apn_setting", true)
                .putString("pref_key_mmsc_mms_apn_setting", mmsc.getUrl()).commit();
        // The MMS goes over Wi-Fi: Robolectric has no mobile MMS route.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // AsyncTasks then run inline on the calling thread, so their results are in place when the
        // call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    @Test
    public void pushedNotificationIsDownloadedStoredAnsweredAndNotified() throws Exception {
        // The MMSC takes the message from sender 5551234567 and returns the notification that is
        // pushed to the phone.
        push(mmsc.deposit(message("Holiday", "Greetings from the coast"), "5551234567"));
        runTransactionService();

        Cursor c = app.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[] { "_id", "m_type", "sub", "thread_id" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(0);
        // After the download the inbox row is a retrieve-conf rather than the notification, and it
        // belongs to a conversation thread.
        assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, c.getInt(1));
        assertEquals("Holiday", c.getString(2));
        assertTrue(c.getLong(3) > 0);
        c.close();
        // The text part is found by content type among the message's parts.
        Cursor parts = app.getContentResolver().query(Uri.parse("content://mms/" + id + "/part"),
                new String[] { "ct", "text" }, "ct = 'text/plain'", null, null);
        assertTrue(parts.moveToFirst());
        assertEquals("Greetings from the coast", parts.getString(1));
        parts.close();
        // No pending transaction may remain once the download has succeeded.
        Cursor pending = app.getContentResolver().query(Uri.parse("content://mms-sms/pending"),
                null, null, null, null);
        assertEquals(0, pending.getCount());
        pending.close();

        // The MMSC must have received exactly one PDU: a notify-resp with status retrieved.
        List<GenericPdu> received = mmsc.getReceived();
        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof NotifyRespInd);
        assertEquals(PduHeaders.STATUS_RETRIEVED, ((NotifyRespInd) received.get(0)).getStatus());

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
    }

    @Test
    public void aRepeatedPushIsNotFetchedAgain() throws Exception {
        byte[] notification = mmsc.deposit(message("Twice", "Sent once"), "5551230000");
        push(notification);
        runTransactionService();
        // Pushing the same notification again must start no service and add no row to the MMS
        // provider.
        push(notification);

        assertNull(shadowOf(app).getNextStartedService());
        Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void withAutoRetrievalOffTheMessageWaitsAndTheMmscIsToldDeferred() throws Exception {
        // With auto retrieval off, the row must stay a notification-ind, and the MMSC must get a
        // notify-resp with status deferred instead of a download.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_mms_auto_retrieval", false).commit();
        push(mmsc.deposit(message("Later", "Download me later"), "5551239999"));
        runTransactionService();

        Cursor c = app.getContentResolver().query(Uri.parse("content://mms/inbox"), new String[] { "m_type" },
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, c.getInt(0));
        c.close();
        List<GenericPdu> received = mmsc.getReceived();
        assertEquals(1, received.size());
        assertEquals(PduHeaders.STATUS_DEFERRED, ((NotifyRespInd) received.get(0)).getStatus());
    }

    @Test
    public void aMessageWithoutSubjectIsDownloaded() throws Exception {
        // A null subject skips setSubject, so the message carries no subject header.
        push(mmsc.deposit(message(null, "No subject given"), "5551234000"));
        runTransactionService();
        assertEquals(PduHeaders.STATUS_RETRIEVED, ((NotifyRespInd) mmsc.getReceived().get(0)).getStatus());
    }

    @Test
    public void openingAMessageThatAsksForAReadReportSendsIt() throws Exception {
        SendReq asks = message("Seen?", "Tell me when you read this");
        // The read report request travels with the message. Opening its thread and giving the
        // window focus marks it read, and the second service run sends the report.
        asks.setReadReport(PduHeaders.VALUE_YES);
        push(mmsc.deposit(asks, "5551234567"));
        runTransactionService();
        // The user opens the thread and the screen gets the window's focus.
        ComposeJobsTest.openThreadFromLauncher();
        ComposeJobsTest.last.windowFocusChanged(true);
        runTransactionService();
        // Index 0 is the notify-resp from the download, so the read report is the second PDU; it
        // must go to the original sender with read status read.
        ReadRecInd report = (ReadRecInd) mmsc.getReceived().get(1);
        assertEquals("5551234567", report.getTo()[0].getString());
        assertEquals(PduHeaders.READ_STATUS_READ, report.getReadStatus());
    }

    @Test
    public void theConversationRowShowsSubjectTextAndPictureAndATapOpensTheSlides() throws Exception {
        SendReq hall = message("Hall B", "Doors open at eight");
        PduPart picture = new PduPart();
        picture.setContentType("image/png".getBytes());
        picture.setContentLocation("hall.png".getBytes());
        // A 16 by 16 solid red PNG is added as a second part; redPicture later samples its centre
        // pixel.
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        picture.setData(png.toByteArray());
        hall.getBody().addPart(picture);
        push(mmsc.deposit(hall, "5551234567"));
        runTransactionService();

        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        ListView history = compose.findViewById(R.id.history);
        // The list fills asynchronously, so the test waits until its single row shows the red
        // picture.
        ComposeJobsTest.waitFor(() -> history.getChildCount() == 1 && redPicture(history.getChildAt(0)));
        MessageListItem row = (MessageListItem) history.getChildAt(0);
        // The row's body text is the subject, a newline, then the text part.
        assertEquals("Hall B\nDoors open at eight", row.mBodyTextView.getText().toString());

        // Tapping the row must open INewReadMMSActivity with the same message Uri the row holds.
        history.performItemClick(row, 0, history.getItemIdAtPosition(0));
        Intent slides = shadowOf(compose).getNextStartedActivity();
        assertEquals(INewReadMMSActivity.class.getName(), slides.getComponent().getClassName());
        assertEquals(row.getMessageItem().messageUri, slides.getData());
    }

    @Test
    public void aMessageLeftAtTheMmscIsDownloadedFromItsRowWhenThereIsANetwork() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_mms_auto_retrieval", false).commit();
        push(mmsc.deposit(message("Later", "Download me later"), "5551239999"));
        runTransactionService();
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        ListView history = compose.findViewById(R.id.history);
        ComposeJobsTest.waitFor(() -> history.getChildCount() == 1);
        // With auto retrieval off, the row must offer a visible download button.
        View download = history.getChildAt(0).findViewById(R.id.btn_download_msg);
        assertEquals(View.VISIBLE, download.getVisibility());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, clicking the button must show the invalid_net toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        download.performClick();
        assertEquals(app.getString(R.string.invalid_net), ShadowToast.getTextOfLatestToast());

        // After the saved Wi-Fi info is restored, the second click starts the download. The MMSC's
        // second PDU, after the deferred notify-resp, must be a notify-resp with status retrieved,
        // and the row then shows subject and text.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        download.performClick();
        runTransactionService();
        assertEquals(PduHeaders.STATUS_RETRIEVED, ((NotifyRespInd) mmsc.getReceived().get(1)).getStatus());
        ComposeJobsTest.waitFor(() -> "Later\nDownload me later".equals(
                ((MessageListItem) history.getChildAt(0)).mBodyTextView.getText().toString()));
    }

    /** Whether a shown picture in the row is the red one sent. */
    private static boolean redPicture(View view) {
        // Searches depth-first. An ImageView counts only if it is shown and holds a bitmap whose
        // centre pixel is red, which is (8, 8) for the 16 by 16 picture; view groups are searched
        // child by child.
        if (view instanceof ImageView && view.isShown()
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (redPicture(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private SendReq message(String subject, String text) throws Exception {
        SendReq message = new SendReq();
        if (subject != null) {
            message.setSubject(new EncodedStringValue(subject));
        }
        // The recipient is fixed; the number passed to deposit is the one the read report is later
        // addressed to.
        message.addTo(new EncodedStringValue("5550000000"));
        message.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        // 106 is the IANA MIBenum for UTF-8, which matches the encoding of the bytes set below.
        part.setCharset(106);
        part.setContentLocation("text_0.txt".getBytes());
        part.setData(text.getBytes("UTF-8"));
        PduBody body = new PduBody();
        body.addPart(part);
        message.setBody(body);
        return message;
    }

    private void push(byte[] notification) {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", notification);
        // Robolectric registers manifest receivers by action alone, so a typed broadcast finds no
        // match there: hand it to the manifest's receiver as the system would.
        new PushReceiver().onReceive(app, push);
        // Idling the main looper runs whatever the receiver posted, so any service start it queues
        // is recorded before runTransactionService looks for it.
        ShadowLooper.idleMainLooper();
    }

    private void runTransactionService() {
        Intent start = null;
        Intent i;
        // All recorded starts are drained, and the last TransactionService start is the one run;
        // starts of other services are dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (TransactionService.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertTrue("TransactionService not started", start != null);
        ServiceController<TransactionService> sc = Robolectric.buildService(TransactionService.class, start)
                .create().startCommand(0, 1);
        // TransactionService works on a HandlerThread kept in its private field named thread.
        // Idling that thread's looper runs the transaction, and the main looper then runs what the
        // transaction posted.
        HandlerThread thread = ReflectionHelpers.getField(sc.get(), "thread");
        shadowOf(thread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }
}
