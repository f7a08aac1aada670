/*
 * Exercises the push path from payload to user action. push() hands a JSON string to the push
 * SDK's ClientService.deliver, then picks the WeCloudService start out of the started services. It
 * runs one create, start and destroy of that service and drains the main looper. Tests then
 * inspect three things: notifications in the shadow NotificationManager, looked up by message id
 * plus 4096; the dialog payload kept in common preferences under "pref_key_wecloud_push_contacts";
 * and the intents started when a notification or dialog is clicked. Only the banner test starts a
 * StubServer, and tearDown stops it.
 */
package com.nordelor.coolsms.wecloudpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.AboutActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;

import io.wecloud.message.ClientService;

/** A push message reaches WeCloudService, is parsed and filtered, shown or kept, and a click runs its action. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application app;
    private ShadowNotificationManager notifications;
    /**
     * Stays null except in the banner test, which is why tearDown checks it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // The shadow records every notification posted or cancelled, so tests can count them and
        // fetch them by id.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** As the push SDK does: the service is started with the payload. */
    private void push(String json) {
        // The SDK entry point starts the named service with the payload, as a real push would.
        ClientService.deliver(app, WeCloudService.class, json);
        Intent started = shadowOf(app).getNextStartedService();
        while (!WeCloudService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService(); // services the app started earlier
        }
        // One full service lifecycle with flags 0 and start id 1. The service handles the payload
        // during startCommand.
        Robolectric.buildService(WeCloudService.class, started).create().startCommand(0, 1).destroy();
        // Drains main-thread work the service posted, such as posting the notification, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void plainNotificationClickOpensBrowser() throws Exception {
        push("{\"message_id\":5,\"d_type\":\"1\",\"type\":\"1\",\"title\":\"Weekend offer\","
                + "\"content\":\"New themes\",\"action_type\":\"1\",\"action_param\":\"example.org/offer\",\"warm_type\":\"1,3\"}");
        // Message id 5 is expected under notification id 5 + 4096 = 4101.
        Notification n = notifications.getNotification(5 + 4096);
        assertNotNull(n);
        assertEquals("Weekend offer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New themes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Fires the content intent as a tap on the notification would.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A URL without a scheme is opened as http.
        assertEquals("http://example.org/offer", browser.getDataString());
    }

    /** An installed excluded package, or a VIP offer while no sale runs, keeps the message from showing. */
    @Test
    public void filteredMessagesShowNothing() {
        // The package list names this app's own package, which is installed, so the message is
        // dropped.
        push("{\"message_id\":6,\"d_type\":\"1\",\"type\":\"1\",\"title\":\"Not for you\",\"action_type\":\"4\","
                + "\"package_list\":\"org.other.app," + app.getPackageName() + "\"}");
        push("{\"message_id\":7,\"d_type\":\"1\",\"type\":\"1\",\"title\":\"VIP sale\",\"action_type\":\"5\"}");
        // A payload that is not JSON is expected to produce no notification.
        push("not json");
        assertEquals(0, notifications.size());
    }

    /** A dialog message waits for its screen; the contact picker shows it once and its right button opens the activity. */
    @Test
    public void dialogMessageShowsOnContactsAndOpensActivity() {
        // d_type 2 is a dialog message, so no notification is posted for it. It waits in
        // preferences for its screen.
        push("{\"message_id\":8,\"d_type\":\"2\",\"type\":\"1\",\"position\":\"2\",\"title\":\"Tell us\","
                + "\"content\":\"How do you like the app?\",\"button_left\":\"Later\",\"button_right\":\"Open\","
                + "\"action_type\":\"3\",\"action_type_right\":\"3\","
                + "\"action_param_right\":\"com.nordelor.coolsms.ui.AboutActivity?from=7&silent=true\"}");
        assertEquals(0, notifications.size());

        // The compose screen's contact picker (MessageIntents.openContactPicker).
        Activity contacts = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(app, ContactsListActivity.class).putExtra("return_numbers", true)).setup().get();
        // Lets the contact picker show the waiting dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tell us", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("How do you like the app?", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // Once the dialog is shown, the kept payload is cleared, so it cannot appear a second
        // time.
        assertEquals("", SharedPrefsHelper.getCommonPreferences(app).getString("pref_key_wecloud_push_contacts", ""));

        // The positive button carries the right-hand action. Its parameter is a class name
        // followed by a query string, and each query value becomes an extra: from=7 as an int,
        // silent=true as a boolean.
        dialog.findViewById(R.id.button_positive).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("from", 0));
        assertTrue(open.getBooleanExtra("silent", false));
    }

    /** Values of the activity parameter that are neither int nor true/false reach the activity as long and text. */
    @Test
    public void activityParameterKeepsLongAndTextValues() {
        // 12345678901 is above the int maximum of 2147483647, so it must arrive as a long.
        // "themes" is neither a number nor a boolean, so it stays a string.
        push("{\"message_id\":16,\"d_type\":\"2\",\"type\":\"1\",\"position\":\"2\",\"title\":\"News\","
                + "\"button_left\":\"Later\",\"button_right\":\"Open\",\"action_type\":\"3\",\"action_type_right\":\"3\","
                + "\"action_param_right\":\"com.nordelor.coolsms.ui.AboutActivity?since=12345678901&tab=themes\"}");
        Activity contacts = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(app, ContactsListActivity.class).putExtra("return_numbers", true)).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(12345678901L, open.getLongExtra("since", 0));
        assertEquals("themes", open.getStringExtra("tab"));
    }

    /** A withdraw of type 2 clears the kept dialog, but only when it names the kept message. */
    @Test
    public void withdrawClearsOnlyTheKeptDialog() {
        // The payload is stored verbatim, which is why the check below compares it with the exact
        // string pushed.
        String kept = "{\"message_id\":11,\"d_type\":\"2\",\"position\":\"2\",\"title\":\"Kept\",\"action_type\":\"4\"}";
        push(kept);
        // Withdraw id 99 matches no kept message, so the stored dialog must survive.
        push("{\"message_id\":12,\"d_type\":\"4\",\"withdraw_type\":\"2\",\"withdraw_id\":99}");
        assertEquals(kept, SharedPrefsHelper.getCommonPreferences(app).getString("pref_key_wecloud_push_contacts", ""));
        // Withdraw id 11 matches the kept message, so the preference is emptied.
        push("{\"message_id\":13,\"d_type\":\"4\",\"withdraw_type\":\"2\",\"withdraw_id\":11}");
        assertEquals("", SharedPrefsHelper.getCommonPreferences(app).getString("pref_key_wecloud_push_contacts", ""));
        // The contacts screen opened afterwards must show no dialog.
        Robolectric.buildActivity(ContactsListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Large-icon and banner messages download their image from the server first; a withdraw takes back one message, a dismiss click all. */
    @Test
    public void bannerNotificationWithdrawAndDismiss() throws Exception {
        // Serves the image that the icon and banner messages download.
        server = new StubServer("secret");
        server.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small 8×4 PNG is enough to decode into a bitmap. putFile returns the URL used in the
        // payloads.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String banner = server.putFile("banner.png", png.toByteArray());

        // Message 14 is plain (type 1); the withdraw below removes it again.
        push("{\"message_id\":14,\"d_type\":\"1\",\"type\":\"1\",\"title\":\"Plain\",\"action_type\":\"1\"}");
        push("{\"message_id\":15,\"d_type\":\"1\",\"type\":\"2\",\"title\":\"Large icon\",\"icon\":\"" + banner
                + "\",\"action_type\":\"1\"}");
        push("{\"message_id\":9,\"d_type\":\"1\",\"type\":\"3\",\"title\":\"Banner\",\"banner\":\"" + banner
                + "\",\"action_type\":\"4\"}");
        // Polls for up to 1000 × 10 ms, about ten seconds, until both image messages, 9 and 15,
        // have been posted.
        for (int i = 0; i < 1000 && (notifications.getNotification(9 + 4096) == null
                || notifications.getNotification(15 + 4096) == null); i++) {
            Thread.sleep(10); // the image download runs on the push executor
            ShadowLooper.idleMainLooper();
        }
        Notification n = notifications.getNotification(9 + 4096);
        assertNotNull("banner notification", n);
        assertNotNull(n.contentView);
        // The banner type is rendered through a custom RemoteViews layout rather than the standard
        // template.
        assertEquals(R.layout.wecloud_push_custom_banner, n.contentView.getLayoutId());
        assertNotNull("large icon", notifications.getNotification(15 + 4096).getLargeIcon());

        // withdraw_type 1 withdraws a notification: only 14 + 4096 goes, leaving 15 and 9, hence
        // the count of 2.
        push("{\"message_id\":10,\"d_type\":\"4\",\"withdraw_type\":\"1\",\"withdraw_id\":14}");
        assertNull(notifications.getNotification(14 + 4096));
        assertEquals(2, notifications.size());

        // The banner's action 4 dismisses every push notification.
        n.contentIntent.send();
        // Runs the dismiss action posted to the main thread before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
    }
}
