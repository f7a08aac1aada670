/*
 * Checks where an incoming SMS is stored, depending on the sender. A number in the private box's
 * contacts goes to the private inbox Uri, and its notification shows the configured disguise. A
 * number on the block list goes to the interception store with its own notification. A longer
 * number that only starts with a blocked one is stored as normal SMS. Each test sets up the
 * sender, then deliver broadcasts the PDU, runs SmsReceiverService through ReceiveSmsTest's
 * helpers and returns the box the service intent named; count then queries a content Uri for rows
 * from one address.
 */
package com.nordelor.coolsms.smspopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.privatebox.SetPrivateBoxEntryView;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.intercept.SmsInterceptActivity;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** SMS_DELIVER from a private number lands in the private store; from a blocked one, in the interception store. */
@RunWith(RobolectricTestRunner.class)
public class PrivateAndBlockedSmsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
    }

    /** Sends SMS_DELIVER as the system does, runs the service and returns the box it was given. */
    private int deliver(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        intent.putExtra("pdus", new Object[] {ReceiveSmsTest.Pdus.deliver(from, text, 0, 0)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // nextService drains earlier service starts and fails the test if SmsReceiverService was
        // never started, so a missed broadcast shows up here rather than as a wrong row count.
        Intent service = ReceiveSmsTest.nextService(app, SmsReceiverService.class);
        ReceiveSmsTest.runService(service);
        // The box is read back from the service's own start intent; if the extra is missing, this
        // reads as 0.
        return service.getIntExtra(SmsReceiverService.IS_PRIVATE_BOX, 0);
    }

    private int count(String uri, String address) {
        // Filtering on address keeps rows from other senders out of the count; the finally block
        // closes the cursor even if getCount throws.
        Cursor c = app.getContentResolver().query(Uri.parse(uri), null, "address = ?", new String[] {address}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void smsFromAPrivateNumberGoesToThePrivateStoreWithADisguisedNotification() {
        // The box needs a password and a contact list before it claims the sender; the two
        // preferences give the title and text the notification must show instead of the real ones.
        SetPrivateBoxEntryView.storePassword("1357", app);
        PrivateBoxChecker.setContacts(Collections.singletonList("5551234567"));
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_private_box_hidden_title", "Weather")
                .putString("pref_key_private_box_hidden_content", "Sunny today").commit();

        assertEquals(DraftStore.BOX_PRIVATE, deliver("5551234567", "see you tonight"));

        // The message must be in the private inbox and absent from the system SMS provider, so it
        // is not stored in both places.
        assertEquals(1, count("content://com.nordelor.sms.provider.sms/private/inbox", "5551234567"));
        assertEquals(0, count("content://sms", "5551234567"));
        // Its notification wears the disguise set in the box's settings.
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        boolean disguised = false;
        // Every posted notification is checked for the real body, but only one of them has to
        // carry the disguise.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            String title = String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
            String text = String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            assertFalse(text.contains("see you tonight"));
            disguised |= "Weather".equals(title) && "Sunny today".equals(text);
        }
        assertTrue(disguised);
    }

    @Test
    public void smsFromABlockedNumberIsInterceptedAndNotified() {
        // Adding the number to the block list is all the setup interception needs here.
        ISecurityAndPrivacy.getInstance().addNumber("5550001111", "Num");

        assertEquals(DraftStore.BOX_INTERCEPTED, deliver("5550001111", "buy cheap stuff"));

        assertEquals(0, count("content://sms", "5550001111"));
        Cursor c = SmsInterceptionManager.getInstance().queryInterceptedSms();
        try {
            assertEquals(1, c.getCount());
        } finally {
            c.close();
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id it is posted under, the
        // R.string.intercepted_some_sms resource id, and its content intent must open
        // SmsInterceptActivity.
        android.app.Notification n = shadowOf(nm).getNotification(com.nordelor.coolsms.R.string.intercepted_some_sms);
        assertNotNull(n);
        assertEquals(SmsInterceptActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aBlockedNumberDoesNotBlockLongerNumbersStartingWithIt() {
        ISecurityAndPrivacy.getInstance().addNumber("10086", "Num");

        assertEquals(DraftStore.BOX_NORMAL, deliver("1008612345", "lunch at noon?"));

        assertEquals(1, count("content://sms", "1008612345"));
    }
}
