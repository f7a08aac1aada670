/*
 * Points the app's emoji plug-in URL at a local store server, opens a thread's compose screen,
 * opens the face panel and presses its download button. The test picks the DownloadManagerService
 * start out of the queued service starts and runs that service by hand. It then waits for the
 * plug-in file on external storage and for the emoji manager to report that it is no longer
 * downloading. The remaining checks cover the download notification channel, a notification that
 * stays posted, the face-download broadcast, and a pixel's colour in an emoji drawn from the
 * plug-in. tearDown restores the static URL and stops the server.
 */
package com.nordelor.coolsms.download;

import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.near;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreTest;
import com.nordelor.coolsms.ui.store.server.LocalStoreServer;
import com.nordelor.host.HostProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The emoji plug-in: the face panel's download button, the download service and its notification, the emoji it draws. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class EmojiPluginDownloadTest {

    /**
     * The local server serves the plug-in file for the whole test.
     */
    private LocalStoreServer server;
    /**
     * Holds AppConfig.emojiPluginUrl as it was before the test. The field is static and outlives
     * the test, so tearDown puts this value back.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        com.nordelor.host.HostSetup.install(RuntimeEnvironment.getApplication());
        server = new LocalStoreServer();
        // Port 0 asks for any free port. The plug-in URL is built afterwards from the server's own
        // host value.
        server.start(0);
        url = AppConfig.emojiPluginUrl;
        AppConfig.emojiPluginUrl = "http://" + server.getHost() + "/soft/sms/plugin/emoji/emoji.plugin";
    }

    @After
    public void tearDown() {
        AppConfig.emojiPluginUrl = url;
        server.stop();
    }

    @Test
    public void facePanelDownloadsThePluginWithANotificationAndDrawsItsEmoji() {
        Application app = RuntimeEnvironment.getApplication();
        HostProviders.addThread(app, "5551234567", "Hi");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        compose.findViewById(R.id.add_emoji_button).performClick();
        ResourceStoreTest.idle();
        // The first shown Button inside the face panel is taken as the download button. find
        // passes over buttons that are not shown.
        View download = find(compose.findViewById(R.id.face_choose_panel), android.widget.Button.class);
        download.performClick();
        Intent start;
        // Other services may have been started before the download. The loop drops them one at a
        // time until the DownloadManagerService start appears, and fails if the queue runs dry
        // first.
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull("no download started", start);
        } while (!DownloadManagerService.class.getName().equals(start.getComponent().getClassName()));
        // Robolectric does not run started services on its own. The service is built from the
        // captured intent and given a single start command, with start id 1.
        Robolectric.buildService(DownloadManagerService.class, start).create().startCommand(0, 1);

        File plugin = new File(Environment.getExternalStorageDirectory(), "COOLSMS/plugin/emoji.plugin");
        waitFor(() -> plugin.isFile() && !EmojiManager.getInstance().isDownloading());
        // the download posted its notification on the download channel, and the finished one stays up
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("download"));
        // A short pause gives any late removal of the finished notification time to happen, so the
        // count check below would catch it.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue("finished download's notification taken down", shadowOf(nm).size() > 0);
        // Every recorded broadcast is checked for the face-download action. The |= keeps the flag
        // true once any single match has been seen.
        boolean faceBroadcast = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            faceBroadcast |= ComposeMessageActivity.sFaceDownloadAction.equals(i.getAction());
        }
        assertTrue(faceBroadcast);
        // the first emoji of the table comes out of the plug-in in its first colour
        String grin = new String(Character.toChars(0x1F600));
        Bitmap face = ((BitmapDrawable) EmojiManager.getInstance().getEmojiDrawable(grin)).getBitmap();
        // Pixel (8, 8) lies inside the drawn emoji, where the plug-in's first colour is expected,
        // within the tolerance that near allows.
        assertTrue(near(face.getPixel(8, 8), 0xE53935));
    }

    /**
     * Searches depth first, visiting children in index order, and returns the first view of the
     * given type that is shown; it returns null when nothing matches. isShown is false when the
     * view or any ancestor is hidden, so a match inside a hidden panel is passed over.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
