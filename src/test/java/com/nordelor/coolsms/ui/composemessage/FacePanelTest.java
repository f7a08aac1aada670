/*
 * Tests the compose screen's face panel in two ways. First, a sticker pack unpacked on storage
 * must get a tab; tapping the tab and then its only cell adds the full-size sticker to the message
 * as an MMS slide. Second, an emoji plug-in fetched from a local store server must let a cell
 * click insert the emoji text with an image span, and the page's last cell must delete that emoji.
 * Both tests seed a conversation with HostProviders.addThread, open it with
 * openThreadFromLauncher, press the emoji button and poll with waitFor until the panel's grid is
 * shown. setUp clears StickerManager's single instance and tearDown removes the plug-in, so
 * neither singleton carries state into the next test.
 */
package com.nordelor.coolsms.ui.composemessage;

import static com.nordelor.coolsms.ui.ComposeJobsTest.openThreadFromLauncher;
import static com.nordelor.coolsms.ui.ComposeJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.compose.face.GOFaceGridView;
import com.nordelor.coolsms.emoji.EmojiManager;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreTest;
import com.nordelor.coolsms.ui.store.server.LocalStoreServer;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The compose screen's face panel: a downloaded sticker pack's tab sends its big sticker; an emoji goes into the text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class FacePanelTest {

    /**
     * The application of the current test, set in setUp and used to seed the conversation each
     * test opens.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // one per process: it would keep the sticker list of an earlier test
        ReflectionHelpers.setStaticField(StickerManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        // EmojiManager is one per process: leave it without the plug-in for the tests that follow
        new File(Environment.getExternalStorageDirectory(), "COOLSMS/plugin/emoji.plugin").delete();
        // Deleting the file alone does not change what the manager already loaded, so it must
        // reload to see storage without the plug-in.
        EmojiManager.getInstance().reload();
    }

    @Test
    public void stickerPackOnStorageGetsATabAndATapAttachesItsBigSticker() throws Exception {
        // the pack as the store's download unzips it: thumbnails in assets/bigfacesmall, the big picture in res/raw
        String pack = "com.nordelor.sms.sticker.cat.coolsmssticker";
        // The folder under unzip is named after the pack. The same name is the tag the panel's tab
        // carries, which the lookup by tag below relies on.
        String dir = ImageStorage.getStickerDirPath() + "unzip/" + pack;
        // The thumbnail is 32 px, the full picture 96 px and the icon 48 px. Because the sizes
        // differ, the width of the sent slide shows which file was used.
        png(dir + "/assets/bigfacesmall/cat.png", 32);
        png(dir + "/res/raw/cat.png", 96);
        png(dir + "/res/drawable-xhdpi-v4/icon.png", 48);
        HostProviders.addThread(app, "5551234567", "Look");
        ComposeMessageActivity compose = openThreadFromLauncher();
        compose.findViewById(R.id.add_emoji_button).performClick();
        ShadowLooper.idleMainLooper();
        View panel = compose.findViewById(R.id.face_choose_panel);
        // Waits until both the pack's tab exists and the panel reports it has loaded, so the click
        // does not land on a panel that is still being built.
        waitFor(() -> panel.getRootView().findViewWithTag(pack) != null
                && ((com.nordelor.coolsms.compose.face.FaceRelativeLayout) panel).hasLoaded());
        panel.getRootView().findViewWithTag(pack).performClick();
        // The sticker grid exists only after the tab click. find also requires the grid to be
        // shown, so a hidden grid from another tab does not count.
        waitFor(() -> find(panel, GOFaceGridView.class) != null);
        GridView grid = find(panel, GOFaceGridView.class);
        // One thumbnail in assets/bigfacesmall gives exactly one cell.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 1);
        assertTrue(compose.getWorkingMessage().isMms());
        MessageSlide slide = compose.getWorkingMessage().getSlideshow().get(0);
        assertTrue(slide.hasImage());
        // the full-size picture from res/raw (96 px), not the thumbnail
        assertEquals(96, slide.getImage().getWidth());
    }

    @Test
    public void emojiTapInsertsItsTextAndTheDeleteCellRemovesItWhole() throws Exception {
        // the plug-in on storage as its download leaves it (the store server replacement builds it)
        LocalStoreServer server = new LocalStoreServer();
        // Port 0 lets the server pick a free port. getHost then supplies the address part of the
        // download URL.
        server.start(0);
        File plugin = new File(Environment.getExternalStorageDirectory(), "COOLSMS/plugin/emoji.plugin");
        plugin.getParentFile().mkdirs();
        try (InputStream in = new java.net.URL("http://" + server.getHost()
                + "/soft/sms/plugin/emoji/emoji.plugin").openStream()) {
            // Files.copy without a replace option fails if the file exists, and tearDown's delete
            // keeps the path free between tests. The server is stopped in finally even when the
            // copy fails.
            Files.copy(in, plugin.toPath());
        } finally {
            server.stop();
        }
        // The manager reads the plug-in from storage only on reload, so it must reload before the
        // panel opens or the grid would lack the emoji.
        EmojiManager.getInstance().reload();
        HostProviders.addThread(app, "5551234567", "Hi");
        ComposeMessageActivity compose = openThreadFromLauncher();
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        // The caret goes at index 3, after the space, so the emoji lands at the end and the
        // expected text is the prefix followed by the emoji.
        editor.setText("ok ");
        editor.setSelection(3);
        compose.findViewById(R.id.add_emoji_button).performClick();
        ShadowLooper.idleMainLooper();
        View panel = compose.findViewById(R.id.face_choose_panel);
        waitFor(() -> find(panel, GOFaceGridView.class) != null);
        GridView grid = find(panel, GOFaceGridView.class);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The first cell's text is taken from the manager, so the test does not fix which emoji
        // the plug-in puts first.
        String emoji = EmojiManager.getInstance().getEmojiText(0);
        assertEquals("ok " + emoji, editor.getText().toString());
        // The inserted text is shown through exactly one ImageSpan, even if the emoji spans
        // several chars.
        assertEquals(1, editor.getText().getSpans(0, editor.length(), android.text.style.ImageSpan.class).length);
        // the last cell of an emoji page deletes: the whole emoji, however many chars it has
        int del = grid.getAdapter().getCount() - 1;
        // The last position is clicked with its index as the id. One click must remove every char
        // of the emoji and leave the prefix as it was.
        grid.performItemClick(grid.getAdapter().getView(del, null, grid), del, del);
        assertEquals("ok ", editor.getText().toString());
    }

    /**
     * Writes a filled square RGB PNG, size by size pixels, with the desktop ImageIO writer and
     * creates the parent folders. The assert also accepts a folder that already exists.
     */
    private static void png(String path, int size) throws Exception {
        File f = new File(path);
        assertTrue(f.getParentFile().mkdirs() || f.getParentFile().isDirectory());
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, size, size);
        javax.imageio.ImageIO.write(img, "png", f);
    }

    /**
     * Depth-first search that checks each view before its children and returns the first view of
     * the type that is shown, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
