/*
 * Drives the store screens in Robolectric the way a user would, against a LocalStoreServer made
 * for each test. openStore goes from the launcher's main screen through its button to the store.
 * Each test then taps rows, icons and dialogs, and checks list counts, pixels, files on disk and
 * StickerManager. The app's worker threads and the server run beside the test, so waitFor idles
 * the main looper round after round until a condition holds or the rounds run out. setUp must come
 * before openStore: it starts the server, publishes its host in a system property and clears the
 * process-wide singletons. StoreApp, deleteTree and the static helpers are reused by
 * ThemeStoreTest.
 */
package com.nordelor.coolsms.ui.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.view.MotionEvent;
import android.widget.ImageView;
import static org.junit.Assert.assertFalse;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.StickerManager;
import com.nordelor.coolsms.ui.store.draglistview.DragSortListView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import android.widget.PopupWindow;
import android.graphics.Bitmap;
import com.nordelor.coolsms.ui.store.sticker.StickerImageCache;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.main.MainScreenTest;
import com.nordelor.coolsms.ui.store.server.LocalStoreServer;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The resource store's jobs: from the launcher's store button through the theme and sticker tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class ResourceStoreTest {

    /**
     * The app with the host providers, and one external storage folder for every test of the run:
     * FileUtils2 fixes its root folder when it is first loaded, where Robolectric would give each
     * test a new folder. The folder is emptied before each test.
     */
    public static class StoreApp extends com.nordelor.host.HostApp {
        /**
         * Made once per JVM run and held in a static field, so the app instance of every test sees
         * the same folder.
         */
        private static Path storage;

        /**
         * Runs before the app's own onCreate, so the storage folder is set and emptied before the
         * app starts.
         */
        @Override
        public void onCreate() {
            try {
                if (storage == null) {
                    storage = Files.createTempDirectory("storetest");
                }
                // Clears only the COOLSMS subfolder that the previous test filled; on the first
                // run it does not exist yet, and deleteTree finds nothing to remove.
                deleteTree(storage.resolve("COOLSMS").toFile());
            } catch (IOException e) {
                // If the folder cannot be made or cleared, the test fails at startup instead of
                // running on stale files.
                throw new AssertionError(e);
            }
            // Set again on every start, always pointing at the one shared folder.
            ShadowEnvironment.setExternalStorageDirectory(storage);
            super.onCreate();
        }
    }

    /**
     * Deletes depth-first, children before their folder, since File.delete removes only an empty
     * directory. listFiles gives null for a plain file or a missing path, so those go straight to
     * delete. A failed delete is ignored.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * A new server for each test, stopped in tearDown.
     */
    private LocalStoreServer server;
    /** The server's port, the same for every test: StickerDetailActivity fixes its URL when first loaded. */
    private static int port;

    /**
     * Runs before any activity is built, so each test starts against a running server and fresh
     * singletons.
     */
    @Before
    public void setUp() throws Exception {
        HostSetup.install(RuntimeEnvironment.getApplication());
        server = new LocalStoreServer();
        // On the first test port is still 0. Later tests pass the port read back below, so the
        // server comes up on the same one again.
        server.start(port);
        port = Integer.parseInt(server.getHost().substring(server.getHost().indexOf(':') + 1));
        // Set only after start, because the host string is known only once the server is up.
        System.setProperty("coolsms.store.host", server.getHost());
        // process singletons that keep the first test's storage folder and preferences
        ReflectionHelpers.setStaticField(StickerManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StickerImageCache.class, "instance", null);
        ReflectionHelpers.setStaticField(com.nordelor.coolsms.ui.imageload.ImageLoaderManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Frees the port, and the next setUp starts a server on it again.
        server.stop();
    }

    /**
     * Six themes, then stickers six to a page: the list holds 6 rows and grows to 8 when the
     * scroll fetches page 2.
     */
    @Test
    @Config(qualifiers = "h400dp") // a screen the first page of stickers overflows, so the list scrolls
    public void storeButtonListsTheServersThemesAndStickersWithTheirImages() {
        ResourceStoreActivity store = openStore();
        RecyclerView themes = (RecyclerView) page(store, 0).findViewById(R.id.store_recyclerview);
        waitFor(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() == 6);
        // Volley fetched the cover from the server: the row shows the server's solid colour
        ImageView cover = themes.getChildAt(0).findViewById(R.id.theme_tab_item);
        // Pixel (1, 1) is read inside the picture, and near allows for the colour loss of Volley's
        // decode.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && near(((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1), 0xE53935));

        ((ViewPager) store.findViewById(R.id.store_viewpager)).setCurrentItem(1);
        RecyclerView stickers = (RecyclerView) page(store, 1).findViewById(R.id.list_view);
        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 6);
        // scrolling to the end asks for page 2 (the two paid packs)
        stickers.scrollBy(0, 5000);
        // Only the scroll asks for page 2. Without the short h400dp screen the first page would
        // fit and nothing would scroll.
        waitFor(() -> stickers.getAdapter().getItemCount() == 8);
        // The collected text is also the failure message, so a failed check shows what the list
        // held.
        String texts = MainScreenTest.texts(stickers);
        assertTrue(texts, texts.contains("Stickers 1") && texts.contains("Stickers 6"));
    }

    /**
     * Row 0 holds pack s01. Its download must register with StickerManager and leave the unzipped
     * files on disk.
     */
    @Test
    public void stickerRowDownloadsThePackIntoTheFacePanel() {
        String id = "com.nordelor.sms.sticker.s01";
        ResourceStoreActivity store = openStore();
        RecyclerView stickers = stickerPage(store);
        View row = stickers.getChildAt(0);
        row.findViewById(R.id.sticker_download).performClick();

        waitFor(() -> StickerManager.getInstance().hasSticker(id));
        // Checks the unzipped layout: unzip/<id>.coolsmssticker/assets/bigfacesmall/<name>.png,
        // here s01.png.
        assertTrue(new File(ImageStorage.getStickerDirPath() + "unzip/" + id
                + ".coolsmssticker/assets/bigfacesmall/s01.png").isFile());
        // The row's tick must turn visible once the download ends, on the same row view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_tick).getVisibility());
    }

    /**
     * Download, local delete and detail-page download all run in one store session, with
     * StickerManager checked after each step.
     */
    @Test
    public void aDeletedPackDownloadsAgainFromItsDetailPage() {
        String id = "com.nordelor.sms.sticker.s01";
        ResourceStoreActivity store = openStore();
        RecyclerView stickers = stickerPage(store);
        stickers.getChildAt(0).findViewById(R.id.sticker_download).performClick();
        waitFor(() -> StickerManager.getInstance().hasSticker(id));

        // the user deletes the pack on the local page
        store.findViewById(R.id.theme_panel_local).performClick();
        // Built from the intent that the local button fired, so the local page gets that intent as
        // the app sent it.
        ActivityController<LocalResourceActivity> local = Robolectric.buildActivity(LocalResourceActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().visible();
        ((ViewPager) local.get().findViewById(R.id.local_viewpager)).setCurrentItem(1);
        idle();
        DragSortListView list = local.get().findViewById(R.id.sticker_my_list_view);
        // One row: the pack downloaded above.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Delete asks for confirmation. The idle lets the dialog show before its positive button
        // is pressed.
        list.getChildAt(0).findViewById(R.id.sticker_local_item_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The local page is ended before the check, so its pause, stop and destroy steps have run.
        local.pause().stop().destroy();
        assertFalse(StickerManager.getInstance().hasSticker(id));

        // and gets it again from its detail page, the store still open
        stickers.getChildAt(0).findViewById(R.id.sticker_icon).performClick();
        // Built from the intent that the icon tap fired, with the store still open behind it.
        StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().visible().get();
        GridView grid = detail.findViewById(R.id.gridview);
        // Six small-face icons mean the detail and its zip came back from the server again.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        detail.findViewById(R.id.sticker_details_download).performClick();
        waitFor(() -> StickerManager.getInstance().hasSticker(id));
    }

    /**
     * Position 6 is the first row of page 2, pack s07, one of the two paid packs.
     */
    @Test
    @Config(qualifiers = "h400dp") // a screen the first page of stickers overflows, so the list scrolls
    public void paidStickerRowChecksThePurchaseAndDownloadsNothing() {
        String id = "com.nordelor.sms.sticker.pay.s07";
        ResourceStoreActivity store = openStore();
        RecyclerView stickers = stickerPage(store);
        stickers.scrollBy(0, 5000);
        waitFor(() -> stickers.getAdapter().getItemCount() == 8);
        stickers.scrollToPosition(6);
        // scrollToPosition only requests a layout. The idle runs it, so findViewByPosition returns
        // the row and not null.
        idle();
        View row = stickers.getLayoutManager().findViewByPosition(6);
        row.findViewById(R.id.sticker_download).performClick();
        // the purchase check (local records, then the coin service) answers unpaid
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three seconds of looper time let any delayed work run before the checks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(StickerManager.getInstance().hasSticker(id));
        // Neither the manager nor the unzip folder may hold the paid pack.
        assertFalse(new File(ImageStorage.getStickerDirPath() + "unzip/" + id + ".coolsmssticker").exists());
    }

    @Test
    public void stickerIconOpensItsDetailWithTheSmallFacesAndThePopup() {
        ResourceStoreActivity store = openStore();
        RecyclerView stickers = stickerPage(store);
        // The icon, unlike the download button, opens StickerDetailActivity.
        stickers.getChildAt(0).findViewById(R.id.sticker_icon).performClick();
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(StickerDetailActivity.class.getName(), next.getComponent().getClassName());

        StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class, next).setup().visible().get();
        GridView grid = detail.findViewById(R.id.gridview);
        // the POST's XML names the small-face zip; its icons fill the grid
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        String texts = MainScreenTest.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Stickers 1"));
        // a tap opens the popup of big stickers; a still pack's page shows the server's picture
        // (an animated pack's GIF needs GifDrawable's native code, which the JVM cannot load)
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The popup is read from the application's shadow, as the latest popup window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The big image is looked up again on each round, since the popup's content can fill in
        // after the popup first shows.
        waitFor(() -> {
            ImageView big = popup.getContentView().findViewById(R.id.mainpage_pop_lv_item_img);
            return big != null && big.getDrawable() instanceof BitmapDrawable
                    && near(((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(1, 1), 0xE53935);
        });
    }

    /**
     * Passes only if the grid shows all six icons, even with a half file already on disk and a
     * server that always sends the whole zip with status 200.
     */
    @Test
    public void smallFacesDownloadWholeOverAPartialFileWhenTheServerIgnoresRange() throws Exception {
        String id = "com.nordelor.sms.sticker.s01";
        byte[] zip;
        // The real zip is fetched from the store server, so the plain server can serve the same
        // bytes.
        try (java.io.InputStream in = new java.net.URL("http://" + server.getHost() + "/sticker/" + id
                + "/smallface.zip").openStream()) {
            zip = in.readAllBytes();
        }
        // a server that answers every GET with the whole file (200), whatever its Range header
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 and the full length, with no Content-Range, whatever range
        // it asked for.
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
        });
        plain.start();
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/smallface.zip";
            String dir = ImageStorage.getStickerDirPath() + "detail/";
            // the detail cached by an earlier visit, and the first half of its small faces from a cut-off download
            assertTrue(new File(dir + id).mkdirs());
            // The cached detail's small_url points the small-face download at the plain server and
            // not at the store.
            Files.write(new File(dir + id + "/detail.xml").toPath(), ("<Stickers versionCode=\"1\"><Sticker type=\"0\">"
                    + "<small_url>" + url + "</small_url></Sticker></Stickers>").getBytes("UTF-8"));
            // The partial file is named by HashUtils.hash of the URL, the name the small-face
            // download is expected to find. A 1000-byte zip, for example, leaves 500 bytes here.
            Files.write(new File(dir + com.nordelor.coolsms.hash.HashUtils.hash(url)).toPath(),
                    java.util.Arrays.copyOf(zip, zip.length / 2));

            ResourceStoreActivity store = openStore();
            RecyclerView stickers = stickerPage(store);
            stickers.getChildAt(0).findViewById(R.id.sticker_icon).performClick();
            StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class,
                    shadowOf(store).getNextStartedActivity()).setup().visible().get();
            GridView grid = detail.findViewById(R.id.gridview);
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
            // the detail page then refreshes its cached detail from the store; let it finish
            File xml = new File(dir + id + "/detail.xml");
            // The wait ends once detail.xml names the store server, meaning the refresh has
            // replaced the cached copy that pointed at the plain server.
            waitFor(() -> {
                try {
                    return new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains(server.getHost());
                } catch (IOException e) {
                    return false;
                }
            });
        } finally {
            // Stopped in finally, so a failed wait does not leave the port bound.
            plain.stop(0);
        }
    }

    @Test
    public void localStickersReorderAndDelete() throws Exception {
        String base = ImageStorage.getStickerDirPath() + "unzip/";
        String[] packs = { "com.nordelor.sms.sticker.a.coolsmssticker", "com.nordelor.sms.sticker.b.coolsmssticker",
                "com.nordelor.sms.sticker.c.coolsmssticker" };
        for (String p : packs) {
            // mkdirs is asserted true, which relies on StoreApp having emptied the storage folder
            // first.
            assertTrue(new File(base + p + "/res/drawable-xhdpi-v4").mkdirs());
        }
        ResourceStoreActivity store = openStore();
        store.findViewById(R.id.theme_panel_local).performClick();
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(LocalResourceActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LocalResourceActivity> local = Robolectric.buildActivity(LocalResourceActivity.class, next).setup().visible();
        ((ViewPager) local.get().findViewById(R.id.local_viewpager)).setCurrentItem(1);
        idle();
        DragSortListView list = local.get().findViewById(R.id.sticker_my_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // drag the first row below the last
        List<Object> before = new ArrayList<>(StickerManager.getInstance().getStickerList());
        // A long press starts dragging row 0. The ACTION_UP 50 px below the list's bottom drops it
        // after the last row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, list.getHeight() + 50, 0));
        // Row 0 now holds the pack that was second, y, and that is the one deleted.
        list.getChildAt(0).findViewById(R.id.sticker_local_item_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        local.pause().stop().destroy();
        // The order is saved in preferences "coolsticker" under "sticker_list", each entry
        // followed by '#', so two packs give "z#x#".
        String saved = store.getSharedPreferences("coolsticker", 0).getString("sticker_list", null);
        // [x, y, z] dragged to [y, z, x], then the first row deleted
        assertEquals(before.get(2) + "#" + before.get(0) + "#", saved);
        // The deleted pack before.get(1) is gone from disk, and the moved pack before.get(0)
        // remains. An entry's text is used as its folder name.
        assertFalse(new File(base + before.get(1)).exists());
        assertTrue(new File(base + before.get(0)).exists());
    }

    // ---- helpers

    static ResourceStoreActivity openStore() {
        // Starts from the launcher intent as a user would. The idle lets the main screen settle
        // before its head-view button is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        idle();
        main.findViewById(R.id.conversation_headview_more).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails here if the button starts anything but the store.
        assertEquals(ResourceStoreActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ResourceStoreActivity.class, next).setup().visible().get();
    }

    /** The root view of the store's page n (0 themes, 1 stickers). */
    static View page(FragmentActivity activity, int n) {
        // Relies on the fragment manager listing the pages in the order the view pager added them.
        return activity.getSupportFragmentManager().getFragments().get(n).getView();
    }

    /** The store's sticker list, once its first page has come. */
    static RecyclerView stickerPage(ResourceStoreActivity store) {
        ((ViewPager) store.findViewById(R.id.store_viewpager)).setCurrentItem(1);
        RecyclerView stickers = (RecyclerView) page(store, 1).findViewById(R.id.list_view);
        // Waits only for more than 0 rows. Callers that need a full page or page 2 wait for their
        // own count.
        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() > 0);
        return stickers;
    }

    /** Colours compared as Volley decodes them (RGB 565). */
    public static boolean near(int pixel, int rgb) {
        // Shifts 0, 8 and 16 take blue, green and red; the alpha byte is never compared. For
        // example, red 0xE5 (229) read back as 0xE0 (224) differs by 5, within the allowed 8.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    public static void idle() {
        // Runs only what is already due on the main looper and does not wait for worker threads;
        // use waitFor for those.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the app's worker threads and the server, running the main looper 50 ms on each round. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds, each idling 50 ms of looper time and sleeping 25 ms, so about 5 s of
        // real sleep before it gives up.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Checked after idling, so a condition made true by queued main-thread work passes on
            // the first round.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives the app's threads and the server time to progress, which
                // the looper's 50 ms does not.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure does not name the condition; the caller's frame in the stack trace does.
        throw new AssertionError("condition not reached");
    }
}
