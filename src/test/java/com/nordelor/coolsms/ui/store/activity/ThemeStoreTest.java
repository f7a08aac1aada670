/*
 * Drives the theme side of the store in Robolectric against a LocalStoreServer made for each test,
 * reusing ResourceStoreTest's app and its openStore, page, near, idle and waitFor. Tests go from a
 * store row, cover or local tile to a download, then to ThemeManager applying the theme, and check
 * centre pixels on screens that take its background. setUp resets ThemeManager's singleton and
 * points the store host property at the new server before any activity is built. Some tests put
 * theme files straight into the theme folder with download, and one serves a chunked answer from
 * its own HttpServer.
 */
package com.nordelor.coolsms.ui.store.activity;

import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.idle;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.near;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.openStore;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.page;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.main.MainScreenTest;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.server.LocalStoreServer;
import com.nordelor.coolsms.ui.store.view.ThemeDownloadView;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadFinishNotifier;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/** Themes: a store row downloads and applies one, the detail screen, local themes, and the screens that take it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class ThemeStoreTest {

    /**
     * The theme that row 0's download writes to the theme folder. Its colour is E53935, used in
     * the pixel checks.
     */
    private static final String THEME = "com.nordelor.sms.theme.t01";

    private LocalStoreServer server;

    /**
     * Unlike ResourceStoreTest, start gets 0 every time, and the property takes the host the
     * server reports.
     */
    @Before
    public void setUp() {
        com.nordelor.host.HostSetup.install(RuntimeEnvironment.getApplication());
        server = new LocalStoreServer();
        try {
            server.start(0);
        } catch (Exception e) {
            // A server that cannot start fails the test during setup.
            throw new AssertionError(e);
        }
        System.setProperty("coolsms.store.host", server.getHost());
        // the skin server keeps the applied theme's resources for the process
        ReflectionHelpers.setStaticField(ThemeManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The same button shows the free label, then the apply label once downloaded, and a second tap
     * applies the theme and starts RecommendThemeActivity.
     */
    @Test
    public void freeThemeRowDownloadsAppliesToTheMainScreenAndOpensTheRecommendedThemes() {
        ResourceStoreActivity store = openStore();
        RecyclerView themes = (RecyclerView) page(store, 0).findViewById(R.id.store_recyclerview);
        waitFor(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() > 0);
        ThemeDownloadView button = find(themes.getChildAt(0), ThemeDownloadView.class);
        // The button's collected text, trimmed, must equal the free label exactly.
        assertEquals(store.getString(R.string.resource_store_theme_free), MainScreenTest.texts(button).trim());

        button.performClick();
        // The apply label appears when the download finishes; the file check follows only after
        // that.
        waitFor(() -> MainScreenTest.texts(button).trim().equals(store.getString(R.string.resource_store_theme_activy)));
        assertTrue(new File(ImageStorage.getThemeDirPath() + THEME + ".coolsmstheme").isFile());

        button.performClick();
        waitFor(() -> THEME.equals(ThemeManager.getInstance().getThemeName()));
        Intent[] next = new Intent[1];
        // The recommend screen starts after the apply and not at the tap, so its intent is polled.
        // The one-element array lets the lambda store it.
        waitFor(() -> (next[0] = shadowOf(store).getNextStartedActivity()) != null);
        assertEquals(RecommendThemeActivity.class.getName(), next[0].getComponent().getClassName());
        Activity recommend = Robolectric.buildActivity(RecommendThemeActivity.class, next[0]).setup().visible().get();
        RecyclerView list = recommend.findViewById(R.id.recommend_recycleView);
        // Three recommended themes from the server.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // the main screen's list takes the theme's background: its colour E53935 tinted towards white
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        assertTrue(near(pixel(main.findViewById(android.R.id.list).getBackground()), 0xF8CDCC));
    }

    @Test
    public void themeCoverOpensTheDetailWhichDownloadsTheTheme() {
        ResourceStoreActivity store = openStore();
        RecyclerView themes = (RecyclerView) page(store, 0).findViewById(R.id.store_recyclerview);
        waitFor(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() > 0);
        themes.getChildAt(0).findViewById(R.id.theme_tab_item).performClick();
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(ThemeDetailsActivity.class.getName(), next.getComponent().getClassName());

        ThemeDetailsActivity detail = Robolectric.buildActivity(ThemeDetailsActivity.class, next).setup().visible().get();
        String texts = MainScreenTest.texts(detail.getWindow().getDecorView());
        // Name and size from the server's detail for row 0, and three preview images in the detail
        // view.
        assertTrue(texts, texts.contains("Theme 1") && texts.contains("100 KB"));
        assertEquals(3, ((android.widget.AdapterView<?>) detail.findViewById(R.id.theme_details_view)).getAdapter().getCount());
        detail.findViewById(R.id.theme_details_download).performClick();
        waitFor(() -> new File(ImageStorage.getThemeDirPath() + THEME + ".coolsmstheme").isFile());
    }

    @Test
    public void themeDetailLeftDuringTheDownloadShowsItsCompletionOnReturn() {
        // Opens the detail of row 1's theme.
        ActivityController<ThemeDetailsActivity> controller = openThemeDetail(1);
        ThemeDetailsActivity detail = controller.get();
        detail.findViewById(R.id.theme_details_download).performClick();
        // the user steps away and comes back before the download is done
        controller.pause().stop().restart().start().resume();
        // After pause, stop, restart, start and resume, the dialog must show the complete text and
        // the button the apply label.
        TextView button = detail.findViewById(R.id.theme_details_download);
        waitFor(() -> detail.getString(R.string.theme_detail_download_complete).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_precent)).getText().toString()));
        assertEquals(detail.getString(R.string.mine_resource_theme_detail_apply_btn), button.getText().toString());
    }

    @Test
    public void anotherThemesFinishedDownloadLeavesTheDetailUndownloaded() {
        // Row 2's theme. With the server stopped, its own download cannot finish, so only the
        // notice for THEME, a different theme, reports a finish.
        ThemeDetailsActivity detail = openThemeDetail(2).get();
        // this theme's own download cannot finish
        server.stop();
        detail.findViewById(R.id.theme_details_download).performClick();
        // Reports THEME as finished to the detail page.
        DownloadFinishNotifier.notifyFinished(detail, THEME);
        // One second of looper time lets any reaction to the notice run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView button = detail.findViewById(R.id.theme_details_download);
        // Neither the apply label nor the complete text may show, since the finish was not this
        // theme's.
        assertFalse(detail.getString(R.string.mine_resource_theme_detail_apply_btn).equals(button.getText().toString()));
        assertFalse(detail.getString(R.string.theme_detail_download_complete).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_precent)).getText().toString()));
    }

    /** A theme served without a length (chunked) is dropped instead of staying in download. */
    @Test
    public void themeDownloadWithoutALengthIsDropped() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // HttpServer treats a length of 0 as chunked, with no Content-Length; 100 zero bytes
            // follow.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[100]);
            ex.close();
        });
        chunked.start();
        String id = "com.nordelor.sms.theme.chunked";
        // Built by hand instead of coming from the store. Author and package name both carry the
        // id that getState is asked about.
        ThemeDetail theme = new ThemeDetail();
        theme.setAuthor(id);
        theme.setPackageName(id);
        theme.setFree(true);
        // The URL of the chunked server goes in through setLanguage.
        theme.setLanguage("http://127.0.0.1:" + chunked.getAddress().getPort() + "/theme/" + id + ".coolsmstheme");
        try {
            DownloadManager2.getInstance().startDownload(theme, 1);
            // Polled until getState gives 1 for the id. The finally stops the server whether or
            // not the wait succeeds.
            waitFor(() -> DownloadManager2.getInstance().getState(id) == 1);
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void localThemeAppliesToTheScreensAndIsDeleted() throws Exception {
        // Both themes are copied in directly, skipping the store's download.
        download(THEME);
        download("com.nordelor.sms.theme.t02");
        ResourceStoreActivity store = openStore();
        store.findViewById(R.id.theme_panel_local).performClick();
        Activity local = Robolectric.buildActivity(LocalResourceActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().visible().get();
        RecyclerView grid = local.findViewById(R.id.local_theme_list);
        // "Default", the two themes and the "more" tile
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);

        // On the local detail, the apply action sits on the same theme_details_download button id
        // as the store detail.
        Activity detail = openLocalTheme(local, grid, THEME);
        assertTrue(MainScreenTest.texts(detail.getWindow().getDecorView()).contains("Theme 1"));
        detail.findViewById(R.id.theme_details_download).performClick();
        waitFor(() -> THEME.equals(ThemeManager.getInstance().getThemeName()));

        // a screen opened from the main menu takes the theme's background and keeps the app's own icons
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        // A full menu key press, down then up, opens the main menu dialog.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.harassment_interception).performClick();
        // The screen's class is read from the intent, so the test follows whatever the
        // interception item starts.
        Intent block = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                block.getComponent().getClassName()), block).setup().get();
        // The screen's background, sampled at its centre, must be near the theme colour.
        assertTrue(near(pixel(screen.findViewById(R.id.intercept_screen).getBackground()), 0xE53935));
        Drawable own = screen.getResources().getDrawable(R.drawable.cooltheme_tags_settings);
        // The settings icon must have the same centre pixel as the app's own drawable, not a
        // themed one.
        assertEquals(pixel(own), pixel(((ImageView) screen.findViewById(R.id.coolsms_backup_main_setting)).getDrawable()));

        // the other theme is deleted from its detail screen
        Activity other = openLocalTheme(local, grid, "com.nordelor.sms.theme.t02");
        other.findViewById(R.id.delete_theme).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must delete the theme file and finish the detail screen.
        idle();
        assertFalse(new File(ImageStorage.getThemeDirPath() + "com.nordelor.sms.theme.t02.coolsmstheme").exists());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aThemeThatIsNotThereIsNotApplied() throws Exception {
        download(THEME);
        ThemeManager themes = ThemeManager.getInstance();
        themes.applyTheme("com.nordelor.sms.theme.missing");
        assertTrue(themes.isDefaultTheme());
        themes.applyTheme(THEME);
        assertEquals(THEME, themes.getThemeName());
        // a drawable the theme has is the theme's, one it lacks is the app's own
        assertTrue(near(pixel(themes.getDrawable(R.drawable.cooltheme_top_statusbar_color_bg)), 0xE53935));
        // A drawable the theme lacks resolves to the app's own, compared by centre pixel.
        assertEquals(pixel(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.cooltheme_tags_settings)),
                pixel(themes.getDrawable(R.drawable.cooltheme_tags_settings)));
    }

    // ---- helpers

    /** The detail screen of the store's theme in the given row, opened from its cover. */
    private ActivityController<ThemeDetailsActivity> openThemeDetail(int row) {
        ResourceStoreActivity store = openStore();
        RecyclerView themes = (RecyclerView) page(store, 0).findViewById(R.id.store_recyclerview);
        waitFor(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() > row);
        // scrollToPosition, then idle, lays out the row, so findViewByPosition returns it and not
        // null for a row that was off screen.
        themes.scrollToPosition(row);
        idle();
        themes.getLayoutManager().findViewByPosition(row).findViewById(R.id.theme_tab_item).performClick();
        // Returns the controller, not the activity, so a caller can drive the detail's lifecycle.
        return Robolectric.buildActivity(ThemeDetailsActivity.class, shadowOf(store).getNextStartedActivity()).setup().visible();
    }

    /**
     * Taps each tile's preview in grid order until one starts a detail whose themeName is id +
     * ".coolsmstheme"; each tap's intent is consumed, and other tiles' intents are passed over.
     */
    private Activity openLocalTheme(Activity local, RecyclerView grid, String id) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).findViewById(R.id.local_theme_preview).performClick();
            Intent next = shadowOf(local).getNextStartedActivity();
            // next is null for a tile that starts nothing. For example, id t01 matches themeName
            // "com.nordelor.sms.theme.t01.coolsmstheme".
            if (next != null && (id + ".coolsmstheme").equals(next.getStringExtra("themeName"))) {
                return Robolectric.buildActivity(LocalThemeDetailActivity.class, next).setup().visible().get();
            }
        }
        // No tile in the laid-out grid started that theme's detail.
        throw new AssertionError("no tile for " + id);
    }

    /** A theme as the store's download leaves it in the theme folder. */
    private void download(String id) throws Exception {
        // mkdirs' result is ignored: the folder may already exist from an earlier call in the same
        // test.
        File dir = new File(ImageStorage.getThemeDirPath());
        dir.mkdirs();
        // Copies the served bytes unchanged into <id>.coolsmstheme; the try closes both streams.
        try (InputStream in = new URL("http://" + server.getHost() + "/theme/" + id + ".coolsmstheme").openStream();
                OutputStream out = new FileOutputStream(new File(dir, id + ".coolsmstheme"))) {
            in.transferTo(out);
        }
    }

    private static int pixel(Drawable d) {
        // getCurrent resolves a state or level drawable to the one shown, and the result must be a
        // BitmapDrawable for the cast.
        Bitmap b = ((BitmapDrawable) d.getCurrent()).getBitmap();
        // Samples the centre pixel, for example (50, 30) of a 100 by 60 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Searches depth-first, the view itself before its children in child order, and returns the
     * first match or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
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
