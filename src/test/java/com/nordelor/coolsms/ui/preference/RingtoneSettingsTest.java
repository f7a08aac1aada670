/*
 * Checks the ringtone and vibrate rows of the notification settings from end to end. A choice made
 * in NewMusicPickerActivity or in the pattern dialog is written to default shared preferences. It
 * then appears on the notification channel that MessagingNotification uses for a new SMS. setUp
 * installs HostSetup and HostMediaProvider, which holds the audio entries the picker lists, and
 * clears the NotifyPrefs singleton so that each test builds a new instance. Screens are reached
 * through the openSettings, tapRow and follow helpers from SettingsTest.
 */
package com.nordelor.coolsms.ui.preference;

import static com.nordelor.coolsms.ui.preference.SettingsTest.follow;
import static com.nordelor.coolsms.ui.preference.SettingsTest.openSettings;
import static com.nordelor.coolsms.ui.preference.SettingsTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainScreenTest;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.preference.notification.CustomMusicPickerActivity;
import com.nordelor.coolsms.ui.preference.notification.MusicPickerSysRingtoneView;
import com.nordelor.coolsms.ui.preference.notification.NewMusicPickerActivity;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.host.HostMediaProvider;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Notification settings: the ringtone from the device's tones or music, and the vibrate pattern. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        HostMediaProvider.install();
        // NotifyPrefs keeps a static instance, and clearing it stops one test's instance, bound to
        // an earlier application, from carrying into the next.
        ReflectionHelpers.setStaticField(NotifyPrefs.class, "instance", null);
    }

    @Test
    public void localMusicPickedAsRingtoneSoundsForNewMessages() throws Exception {
        // Chime is expected on the system tones tab and Morning, whose URI is kept for the later
        // checks, on the music tab; the two calls differ in their boolean arguments.
        HostMediaProvider.addAudio(context, false, sound("chime.ogg"), "Chime", true);
        Uri song = HostMediaProvider.addAudio(context, true, sound("morning.mp3"), "Morning", false);
        MainPreference settings = openSettings();
        tapRow(settings, "pref_key_receive_msg_ringtone");
        NewMusicPickerActivity picker = follow(settings, NewMusicPickerActivity.class);
        // the system tab lists the device's tones under Default and Silent
        ListView tones = page(picker, MusicPickerSysRingtoneView.class);
        // The adapter's getView is called directly, so the row does not have to be laid out on
        // screen to be read.
        assertTrue(MainScreenTest.texts(tones.getAdapter().getView(1, null, tones)).contains("Chime"));

        // relativelayout1 switches the picker to the music page, which the next lookup reads.
        picker.findViewById(R.id.relativelayout1).performClick();
        ListView music = page(picker, CustomMusicPickerActivity.class);
        ListAdapter songs = music.getAdapter();
        // Only Morning is listed, so the tone added as Chime does not count as music.
        assertEquals(1, songs.getCount());
        View row = songs.getView(0, null, music);
        assertTrue(MainScreenTest.texts(row).contains("Morning"));
        // Selecting the row and pressing OK saves both the song's URI and its shown name, then
        // finishes the picker.
        music.performItemClick(row, 0, songs.getItemId(0));
        picker.findViewById(R.id.music_picker_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        assertEquals(song.toString(), prefs().getString("pref_key_receive_msg_ringtone", null));
        assertEquals("Morning", prefs().getString("key_pref_ringtone_save_name", null));

        // The channel used by a new SMS notification carries the chosen song as its sound.
        assertEquals(song, newSmsChannel().getSound());
    }

    @Test
    public void vibratePatternChoiceIsSavedAndUsedForNewMessages() {
        MainPreference settings = openSettings();
        tapRow(settings, "pref_key_receive_vibrate_pattern_show");
        CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ListView patterns = (ListView) dialog.getCustomView();
        // "Long"
        patterns.performItemClick(patterns.getAdapter().getView(2, null, patterns), 2, 2);
        dialog.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0,1000", prefs().getString("pref_key_receive_vibrate_pattern", null));

        assertArrayEquals(new long[] {0, 1000}, newSmsChannel().getVibrationPattern());
    }

    /** The ringtone picker's page of the given type: its list. */
    private static ListView page(NewMusicPickerActivity picker, Class<? extends View> type) {
        // Pages are found by their type rather than their position, and every page keeps its list
        // under the same id, sys_ringtone_listview.
        ViewGroup pager = picker.findViewById(R.id.container_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i).findViewById(R.id.sys_ringtone_listview);
            }
        }
        // Fails the test when no page of the requested type is in the container.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private File sound(String name) throws Exception {
        // Writes a four-byte file in app storage so that the media entries point at a file that
        // exists.
        File f = new File(context.getFilesDir(), name);
        Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
        return f;
    }

    /** The channel of the notification that a new SMS gets, as SmsReceiverService posts it. */
    private NotificationChannel newSmsChannel() {
        // Adds an unread SMS, posts the new-message notification and reads back the channel of the
        // notification under NOTIFICATION_ID. From Android 8.0 onward, sound and vibration are set
        // on the channel rather than on the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        HostProviders.addSms(context, "5550001111", "Are you there?", 1, System.currentTimeMillis(), false);
        MessagingNotification.notifyNewMessage(context, true, false, 0, null);
        return nm.getNotificationChannel(shadowOf(nm).getNotification(MessagingNotification.NOTIFICATION_ID).getChannelId());
    }

    private SharedPreferences prefs() {
        // The same default shared preferences that the settings screens write.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
