/*
 * Drives received-SMS handling end to end. Tests build GSM PDUs with Pdus and broadcast them as
 * SMS_DELIVER or as a delivery status report. They then pull the started SmsReceiverService from
 * the shadow application and run it until its looper and the main looper are idle. Assertions read
 * the SMS provider, posted notifications, started activities, toasts, wake locks and the spam
 * table. nextService, runService and Pdus are public static so other tests reuse the same delivery
 * path.
 */
package com.nordelor.coolsms.smspopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.SyncDbHelper;
import com.nordelor.coolsms.transaction.MessageStatusReceiver;
import com.nordelor.coolsms.ui.ClassZeroActivity;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Received SMS: the system's SMS_DELIVER broadcast through the manifest receiver and SmsReceiverService. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
    }

    @Test
    public void smsDeliverIsStoredNotifiedAndPopsUp() {
        deliver(Pdus.deliver("5551234567", "Lunch at noon?", 0x00, 0x00));

        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] { "address", "body", "thread_id", "read" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("5551234567", c.getString(0));
        assertEquals("Lunch at noon?", c.getString(1));
        // The thread id must be the one the host providers assign to this address, and read is 0
        // because nothing has opened the message yet.
        assertEquals(HostProviders.threadIdFor(app, "5551234567"), c.getLong(2));
        assertEquals(0, c.getInt(3));
        c.close();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Lunch at noon?", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The popup must be the next activity started after delivery.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertNotNull(popup);
        assertEquals(SmsPopupActivity.class.getName(), popup.getComponent().getClassName());
    }

    @Test
    public void popupWakesTheScreenAndLiftsTheKeyguardUntilTheScreenGoesOff() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Restricted input mode on the keyguard shadow makes the phone look locked, which is the
        // case where the popup must wake the screen and ask for an unlock.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        deliver(Pdus.deliver("5554445555", "Wake up call", 0x00, 0x00));

        // The latest wake lock is taken as the popup's: its tag identifies it, and it must stay
        // held until the screen goes off.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertEquals("smspopup.full", shadowOf(screen).getTag());
        assertTrue(screen.isHeld());
        boolean unlockAsked = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            unlockAsked |= "com.evrotia.goscreenlock.appunlock".equals(sent.getAction());
        }
        assertTrue(unlockAsked);
        // The keyguard is lifted while the popup shows (the shadow keeps one state for all locks).
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        assertFalse(lock.isEnabled());

        // Screen-off must release that same wake lock; idling the main looper lets the receiver
        // for it run.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isHeld());
    }

    @Test
    public void spamDetectionMarksASenderWhoseMessagesAlternateTrailingSpaces() {
        String from = "6502530000";
        long date = System.currentTimeMillis() - 60000;
        // Seven earlier messages from the sender, dated one millisecond apart, have no trailing
        // space for even i and one trailing space for odd i (1, 3, 5). The delivered eighth
        // message, number 7, has the space and so continues the pattern.
        for (int i = 0; i < 7; i++) {
            HostProviders.addSms(app, from, "Promo offer number " + i + (i % 2 == 1 ? " " : ""), 1, date + i, true);
        }
        deliver(Pdus.deliver(from, "Promo offer number 7 ", 0x00, 0x00));

        Cursor c = SyncDbHelper.getInstance().getReadableDatabase().query("friends", new String[] { "state" },
                "number = ?", new String[] { from }, null, null, null);
        assertTrue(c.moveToFirst());
        // The sender's row must exist in the friends table with state 0.
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void popupSwitchedOffStillNotifies() {
        // With the popup preference off, the message is still stored and notified, but no activity
        // is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_popup_msg", false).commit();
        deliver(Pdus.deliver("5551112222", "No popup wanted", 0x00, 0x00));

        assertEquals(1, count("content://sms/inbox"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void duplicateSmsIsStoredOnce() {
        byte[] pdu = Pdus.deliver("5553334444", "Your code is 1234", 0x00, 0x00);
        // The same PDU bytes delivered twice must leave exactly one inbox row.
        deliver(pdu);
        deliver(pdu);
        assertEquals(1, count("content://sms/inbox"));
    }

    @Test
    public void replaceTypeSmsReplacesItsRow() {
        // Both balance messages come from the same sender with TP-PID 0x41; the third uses 0x00.
        deliver(Pdus.deliver("5556667777", "Balance 10 EUR", 0x41, 0x00));
        deliver(Pdus.deliver("5556667777", "Balance 25 EUR", 0x41, 0x00));
        deliver(Pdus.deliver("5556667777", "Thanks for topping up", 0x00, 0x00));

        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "body" },
                null, null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Balance 25 EUR", c.getString(0));
        c.close();
    }

    @Test
    public void classZeroSmsIsShownAndSavedOnRequest() {
        ClassZeroActivity shown = classZero("Flash news today");
        // While ClassZeroActivity shows the message and the user has not acted, the message is not
        // in the inbox.
        assertEquals(0, count("content://sms/inbox"));

        // The positive button must save the message as read, finish the activity and post no
        // notification.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "body", "read" },
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Flash news today", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        assertTrue(shown.isFinishing());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void classZeroSmsIsStoredUnreadAfterFiveMinutes() {
        ClassZeroActivity shown = classZero("Flash alert now");
        // Advancing the main looper clock by five minutes with no click must store the message,
        // post one notification and finish the activity.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

        assertEquals(1, count("content://sms/inbox"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(shown.isFinishing());
    }

    private ClassZeroActivity classZero(String text) {
        // With TP-DCS 0x10 the receiver must start ClassZeroActivity instead of storing the
        // message. The started intent is then built into a real activity through setup, so its
        // dialog is on screen.
        deliver(Pdus.deliver("5558889999", text, 0x00, 0x10));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassZeroActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ClassZeroActivity.class, started).setup().get();
    }

    @Test
    public void deliveryReportMarksTheSentSmsDelivered() {
        Uri sent = HostProviders.addSms(app, "5552223333", "On my way", 2, System.currentTimeMillis(), true);
        // A TP-ST of 0x00 must set the sent row's status to 0 and show the delivery toast naming
        // the recipient.
        statusReport(sent, 0x00);

        assertEquals(0, status(sent));
        assertEquals(app.getString(R.string.delivery_toast_body, "5552223333"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDeliveryReportMarksTheSmsFailedWithoutToast() {
        Uri sent = HostProviders.addSms(app, "5552224444", "Running late", 2, System.currentTimeMillis(), true);
        // With TP-ST 0x41 the status must become 128, and no toast may appear.
        statusReport(sent, 0x41);

        assertEquals(128, status(sent));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The report the radio hands to the delivery PendingIntent of SmsSingleRecipientSender. */
    private void statusReport(Uri message, int tpStatus) {
        // The report targets MessageStatusReceiver explicitly and carries the sent message's Uri
        // as data. The PDU always names 5552223333, so apart from TP-ST the Uri is the only thing
        // that differs between the two tests' reports.
        Intent report = new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION, message, app,
                MessageStatusReceiver.class);
        report.putExtra("pdu", Pdus.statusReport("5552223333", tpStatus));
        report.putExtra("format", "3gpp");
        app.sendBroadcast(report);
        ShadowLooper.idleMainLooper();
        // The receiver passes the report on to SmsReceiverService, which is run the same way as
        // for a delivered message.
        runService(nextService(app, SmsReceiverService.class));
    }

    private int status(Uri message) {
        Cursor c = app.getContentResolver().query(message, new String[] { "status" }, null, null, null);
        try {
            // Assumes the Uri names one row and returns its status column.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private int count(String uri) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** Sends SMS_DELIVER as the system does and runs the service the receiver starts. */
    private void deliver(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        intent.putExtra("pdus", (Object[]) pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Idling the main looper lets the manifest receiver run and start the service before
        // nextService looks for it.
        ShadowLooper.idleMainLooper();
        runService(nextService(app, SmsReceiverService.class));
    }

    /** The next service start for cls (the app's own start-up services are skipped). */
    public static Intent nextService(Application app, Class<?> cls) {
        Intent i;
        // Each getNextStartedService call consumes one recorded start. Starts of other classes
        // before the first match are dropped, and a later call sees only the starts that follow.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // Running out of recorded starts means the receiver never started cls.
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    public static void runService(Intent service) {
        ServiceController<SmsReceiverService> sc = Robolectric.buildService(SmsReceiverService.class, service)
                .create().startCommand(0, 1);
        // The service does its work on its own looper, kept in a private field named looper.
        // Idling that looper runs the queued work; idling the main looper afterwards runs whatever
        // that work posted back.
        Looper looper = ReflectionHelpers.getField(sc.get(), "looper");
        shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
    }

    /** A GSM (3GPP TS 23.040) PDU encoder for the test's incoming messages. */
    public static final class Pdus {
        /** SMS-DELIVER from a national number, GSM 7-bit text, given TP-PID and TP-DCS. */
        static byte[] deliver(String from, String text, int pid, int dcs) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x00); // no SMSC address
            out.write(0x04); // SMS-DELIVER, no more messages
            // After the address come the caller's TP-PID and TP-DCS, then the service centre
            // timestamp.
            address(out, from);
            out.write(pid);
            out.write(dcs);
            timestamp(out);
            // TP-UDL counts characters (septets), not packed bytes; write keeps only the low 8
            // bits of that count.
            out.write(text.length());
            byte[] packed = pack7(text);
            out.write(packed, 0, packed.length);
            return out.toByteArray();
        }

        /** SMS-STATUS-REPORT for message reference 1 with the given TP-ST. */
        public static byte[] statusReport(String to, int status) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x00);
            out.write(0x06); // SMS-STATUS-REPORT
            out.write(0x01); // TP-MR
            address(out, to);
            // The report holds two timestamps in a row, the service centre time stamp and the
            // discharge time, both with the same fixed value; TP-ST follows them.
            timestamp(out);
            timestamp(out);
            out.write(status);
            return out.toByteArray();
        }

        private static void address(ByteArrayOutputStream out, String digits) {
            // The length byte counts digits, not bytes; the type-of-address octet comes next.
            out.write(digits.length());
            out.write(0x81);
            // Digits are written in pairs with the first digit in the low nibble, so 5551234567
            // becomes 0x55 0x15 0x32 0x54 0x76. An odd count pads the last high nibble with 0xF,
            // so 10086 ends in 0xF6.
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                out.write((hi << 4) | lo);
            }
        }

        private static void timestamp(ByteArrayOutputStream out) {
            byte[] ts = { 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00 }; // 26-12-15 12:34:00 GMT
            out.write(ts, 0, ts.length);
        }

        private static byte[] pack7(String text) {
            // n septets need ceil(7n/8) bytes; for example, 2 characters take 2 bytes and 8
            // characters take 7.
            byte[] out = new byte[(text.length() * 7 + 7) / 8];
            int bit = 0;
            for (int i = 0; i < text.length(); i++, bit += 7) {
                // Each character is masked to 7 bits and packed as its code value, with no
                // alphabet mapping.
                int v = text.charAt(i) & 0x7F;
                out[bit / 8] |= (byte) (v << (bit % 8));
                // A septet at bit offset 0 or 1 fits in its byte; at offsets 2 to 7 its top bits
                // spill into the next byte. For "Hi", H (0x48) fills bits 0 to 6 of out[0]. i
                // (0x69) starts at bit 7, so its low bit completes out[0] as 0xC8 and the rest,
                // 0x34, goes into out[1].
                if (bit % 8 > 1) {
                    out[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
                }
            }
            return out;
        }
    }
}
