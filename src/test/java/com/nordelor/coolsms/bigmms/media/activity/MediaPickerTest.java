/*
 * Drives the big-MMS media picker that the compose screen opens, along two paths. In the first,
 * two pictures are registered with the host media provider, ticked in the picker's grid and
 * confirmed. In the second, the grid's only tile starts the camera, and the test writes a photo
 * where the capture intent points. Each path checks the result intent the picker sets, passes it
 * back to compose and waits for the working message to hold one slide per returned file.
 * Activities are never started by Robolectric here; each is built by hand from the intent that
 * compose or the picker asked to start.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.picker.BigMmsSelectStrategy;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreTest;
import com.nordelor.host.HostMediaProvider;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Compose's picture button opens the media picker on the device's pictures; what it returns is attached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class MediaPickerTest {

    /**
     * The test's Robolectric application. It supplies the providers, the storage and the content
     * resolver that every helper below uses.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // Installs the host media provider that the picker's grid reads its pictures from, before
        // any picture is added.
        HostMediaProvider.install();
    }

    @Test
    public void twoPicturesTickedInTheGridAreAttachedAsTwoSlides() throws Exception {
        // Two solid-colour files in different folders, each listed in the media provider with its
        // MIME type, so the grid has exactly two pictures next to its camera tile.
        HostMediaProvider.addImage(app, picture("DCIM/Camera/a.png", Color.RED), "image/png");
        HostMediaProvider.addImage(app, picture("Pictures/b.png", Color.BLUE), "image/png");
        ComposeMessageActivity compose = composeWithThread();
        ShadowActivity.IntentForResult request = openPicker(compose);
        MediaSelectActivity picker = Robolectric.buildActivity(MediaSelectActivity.class, request.intent).setup().visible().get();
        GridView grid = picker.findViewById(R.id.image_gallery_view);
        // the camera tile, then the two pictures
        waitFor(() -> grid.getCount() == 3);
        // With nothing ticked, the confirm button must stay disabled. It becomes enabled once
        // pictures are ticked, as checked after the loop.
        assertFalse(picker.findViewById(R.id.suretv).isEnabled());
        // Positions 1 and 2 skip the camera tile at position 0. Each tick is a click on
        // big_mms_click_area inside a tile view the adapter builds on demand, not on a tile
        // already on screen.
        for (int i = 1; i <= 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.big_mms_click_area).performClick();
        }
        assertTrue(picker.findViewById(R.id.suretv).isEnabled());
        picker.findViewById(R.id.suretv).performClick();
        waitFor(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        ArrayList<Bundle> files = result.getParcelableArrayListExtra("result_arraylist");
        assertEquals(2, files.size());
        // The picker also reports an mms_type. The value expected for ticked pictures differs from
        // the one the camera path expects further down.
        assertEquals(16386, result.getIntExtra("mms_type", 0));
        for (Bundle b : files) {
            // each picture is copied into the big-MMS folder
            String copy = new FileInfo(b).thumbnailPath;
            assertTrue(copy, copy.startsWith(BigMmsSelectStrategy.bigMmsDirectory) && new File(copy).length() > 0);
        }
        // The picker's result is delivered under the intent compose started, as the answer to
        // request 10.
        shadowOf(compose).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 2);
        // Two attached pictures must turn the working message into an MMS.
        assertTrue(compose.getWorkingMessage().isMms());
    }

    @Test
    public void cameraTileTakesAPhotoAndReturnsIt() throws Exception {
        // No pictures are added in this test, so the grid holds only the camera tile, which is why
        // the wait below is for a count of 1.
        ComposeMessageActivity compose = composeWithThread();
        ShadowActivity.IntentForResult request = openPicker(compose);
        MediaSelectActivity picker = Robolectric.buildActivity(MediaSelectActivity.class, request.intent).setup().visible().get();
        GridView grid = picker.findViewById(R.id.image_gallery_view);
        waitFor(() -> grid.getCount() == 1);
        // The camera tile answers the grid's item click, not a click area inside it, and asks the
        // picker to start an image capture for a result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its photo where EXTRA_OUTPUT points (the platform made it a media URI).
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver plays the part of the camera app: the bytes land at
        // the output URI the picker gave the capture intent.
        try (java.io.OutputStream o = app.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The camera result comes back as RESULT_OK with no data intent, so the picker has to find
        // the photo through the output location it set itself.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor(picker::isFinishing);

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(16385, result.getIntExtra("mms_type", 0));
        // The result's data is read as a file path. The photo must hold bytes and sit directly in
        // a DCIM/Camera folder.
        File photo = new File(result.getData().getPath());
        assertTrue(photo.getPath(), photo.length() > 0 && photo.getParent().endsWith("DCIM/Camera"));
        shadowOf(compose).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 1);
    }

    /**
     * Adds a provider thread with one message and opens it the launcher's way through
     * ComposeJobsTest, so compose already has a recipient when the picture is attached.
     */
    private ComposeMessageActivity composeWithThread() {
        HostProviders.addThread(app, "5551234567", "Send me the photos");
        return ComposeJobsTest.openThreadFromLauncher();
    }

    /** The attach panel's picture item starts the picker for request 10. */
    private static ShadowActivity.IntentForResult openPicker(ComposeMessageActivity compose) {
        // Taps the attach panel entry through ComposeJobsTest and takes the activity compose asked
        // to start for a result. Both the request code and the target class are checked before the
        // intent is handed back to the caller.
        ComposeJobsTest.shareItem(compose, 25);
        ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        assertEquals(MediaSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /**
     * Writes a picture at a path relative to external storage and returns the file, so the caller
     * can register it with the media provider.
     */
    private static File picture(String path, int color) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        write(f, color);
        return f;
    }

    /**
     * Creates any missing folders, then stores a 120x90 bitmap filled with one colour as a PNG.
     * The two pictures in the grid test use different colours, so their contents differ.
     */
    private static void write(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
