/*
 * Verifies that a boot broadcast leads to a recount of unread messages. The test seeds two unread
 * inbox messages and one read one, then broadcasts BOOT_COMPLETED. It picks the SmsReceiverService
 * start out of the recorded service starts, runs that service on its own looper and expects an
 * unread count of 2.
 */
package com.nordelor.coolsms.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.util.ReflectionHelpers;

/** BOOT_COMPLETED: the app's own boot broadcast reaches SmsReceiver, whose service recounts the unread. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteTest {

    @Test
    public void bootReachesTheSmsServiceWhichRecountsTheUnread() {
        Application app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        long now = System.currentTimeMillis();
        // Only the two rows added with read false should count; the third is already read.
        HostProviders.addSms(app, "5557770001", "Unread one", 1, now - 2000, false);
        HostProviders.addSms(app, "5557770002", "Unread two", 1, now - 1000, false);
        HostProviders.addSms(app, "5557770002", "Old and read", 1, now - 9000, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        Intent start = null;
        Intent i;
        // Every recorded start is drained, and the last SmsReceiverService start is the one kept.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (SmsReceiverService.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        // The start must carry BootCompleteReceiver's BOOT_COMPLETED action.
        assertEquals(BootCompleteReceiver.BOOT_COMPLETED, start.getAction());
        ServiceController<SmsReceiverService> sc = Robolectric.buildService(SmsReceiverService.class, start)
                .create().startCommand(0, 1);
        // The service's queued work runs on the looper held in its private mServiceLooper field;
        // idling it finishes the recount before the count is read.
        Looper looper = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
        shadowOf(looper).idle();

        assertEquals(2, MessagingNotification.getUnreadCount());
    }
}
