/*
 * Takes the private box from its first PIN setup to the backup its alarm triggers. A private
 * contact and a private inbox message are stored first. The PIN setup screen's answer is then fed
 * back to PrivateBoxActivity, and the one wakeup alarm this schedules is fired by hand. The
 * pending intent starts ScheduleService, which the test builds and runs on the service's own
 * looper. The test then reads the backup file and checks that exactly one alarm is scheduled
 * again.
 */
package com.nordelor.coolsms.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.provider.PrivateBoxStorage;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Setting the PIN arms the daily backup alarm; the alarm backs up the private contacts and re-arms. */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxBackupAlarmTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
    }

    /**
     * Fails unless exactly one alarm is scheduled, so a missing or duplicated alarm is caught
     * here; with one alarm, the next scheduled alarm is that alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        return shadowOf(am).getNextScheduledAlarm();
    }

    @Test
    public void dailyAlarmWritesTheBackupAndSetsTheNextOne() throws Exception {
        // The backup file is later expected to hold this number and nothing else, so the list has
        // a single entry.
        PrivateBoxChecker.setContacts(Collections.singletonList("5551234567"));
        ContentValues sms = new ContentValues();
        sms.put("address", "5551234567");
        sms.put("body", "private words");
        app.getContentResolver().insert(Uri.parse("content://com.nordelor.sms.provider.sms/private/inbox"), sms);

        // First use of the box: the PIN setup screen answers with the new PIN.
        Activity box = Robolectric.buildActivity(PrivateBoxActivity.class, new Intent(app, PrivateBoxActivity.class)
                .putExtra("from_inside", true)).setup().get();
        // The PIN screen was started for a result; its own intent is passed back so the answer
        // reaches the request that started it.
        Intent setup = shadowOf(box).getNextStartedActivityForResult().intent;
        // The new PIN travels in the "password" extra, and a RESULT_OK answer is what must leave
        // an alarm behind.
        shadowOf(box).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("password", "1357"));
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // Fires the alarm's PendingIntent as the alarm manager would; idling the main looper lets
        // whatever it delivers run.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // Other started services are skipped until ScheduleService turns up; if the queue runs
        // dry, the assertion fails before a null component is read.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull("ScheduleService not started", start);
        } while (!ScheduleService.class.getName().equals(start.getComponent().getClassName()));
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class, start).create();
        // Starts the service through onStart directly, with start id 1.
        service.get().onStart(start, 1);
        // The service does its work on the looper kept in its "looper" field, so the backup is
        // written only when that looper is idled.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "looper")).idle();

        // The file name is appended to the storage path with no separator of its own.
        File backup = new File(PrivateBoxStorage.getStoragePath(app) + "PrivateBoxContact.dat");
        assertTrue(backup.isFile());
        // The whole file, read as UTF-8, must equal the number: it holds neither the message body
        // nor any separator.
        assertEquals("5551234567", new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        // onlyAlarm again demands exactly one scheduled alarm, so re-arming must not leave a
        // second alarm beside the fired one.
        assertNotNull(onlyAlarm());
    }
}
