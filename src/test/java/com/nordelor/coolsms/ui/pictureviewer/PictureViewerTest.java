/*
 * Follows a picture attachment from the compose screen into PictureViewerActivity and back. The
 * test writes a real 40 by 30 PNG to external storage and hands it to the compose screen as the
 * media picker's result. It then opens the viewer from the attachment and checks zoom, rotation
 * and delete. The compose screen and the viewer are built as separate activities, so the viewer's
 * result is delivered back by hand with receiveResult. idle and waitFor come from
 * ResourceStoreTest, and the class runs under that class's StoreApp application.
 */
package com.nordelor.coolsms.ui.pictureviewer;

import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.idle;
import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreTest;
import com.nordelor.host.HostProviders;

import org.junit.Before;
import org.junit.Test;
import com.nordelor.host.HostSetup;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The picture viewer from the compose screen's picture attachment: zoom, rotate, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class PictureViewerTest {

    @Before
    public void setUp() {
        // Installs the host environment on the new application before any activity is built.
        HostSetup.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void attachedPictureOpensInTheViewerWhichZoomsRotatesAndDeletesIt() throws Exception {
        // The file must hold real image bytes, because the viewer decodes it and the test checks
        // the decoded width of 40.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A thread must exist so that openThreadFromLauncher has a conversation to open.
        HostProviders.addThread(RuntimeEnvironment.getApplication(), "5551234567", "Hi");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        // the picture as the media picker returns it
        ComposeJobsTest.shareItem(compose, 25);
        // shareItem starts the picker for a result; that request is answered with one FileInfo
        // bundle under result_arraylist, whose thumbnailPath names the PNG.
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        FileInfo info = new FileInfo();
        info.thumbnailPath = picture.getPath();
        ArrayList<Bundle> picked = new ArrayList<>();
        picked.add(info.toBundles());
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("result_arraylist", picked));
        // The attachment is added asynchronously, so the test waits until the working message
        // reports it.
        waitFor(() -> compose.getWorkingMessage().hasAttachment());

        compose.findViewById(R.id.image_content).performClick();
        idle();
        // Tapping the image starts the viewer for a result, and its intent is kept so the result
        // can later be matched to this request.
        ShadowActivity.IntentForResult opened = shadowOf(compose).getNextStartedActivityForResult();
        Intent next = opened.intent;
        assertEquals(PictureViewerActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PictureViewerActivity> controller = Robolectric.buildActivity(PictureViewerActivity.class, next);
        PictureViewerActivity viewer = controller.setup().visible().get();
        // A one-element array lets the lambda keep the page it finds; the wait ends only when the
        // page tagged tag0 exists and its drawable has a positive width.
        RotatableImageView[] page = new RotatableImageView[1];
        waitFor(() -> (page[0] = viewer.findViewById(R.id.viewPager).findViewWithTag("tag0")) != null
                && page[0].getDrawable() != null && page[0].getDrawable().getIntrinsicWidth() > 0);
        assertEquals(40, page[0].getDrawable().getIntrinsicWidth());

        // Zoom in multiplies the current scale by 1.2, so a scale of 1.0 becomes 1.2, checked
        // within 0.01.
        float scale = page[0].getScale();
        viewer.findViewById(R.id.pic_viewer_zoom_in).performClick();
        assertEquals(scale * 1.2f, page[0].getScale(), 0.01f);
        viewer.findViewById(R.id.pic_viewer_rotate_left).performClick();
        // An unrotated matrix has a nonzero x scale and a zero y skew, so these two values
        // together show the quarter turn.
        float[] m = new float[9];
        page[0].getImageMatrix().getValues(m);
        // a quarter turn: the matrix maps x to y
        assertEquals(0f, m[Matrix.MSCALE_X], 0.01f);
        assertTrue(m[Matrix.MSKEW_Y] > 0);

        // deleting the only picture ends the viewer and names it to the caller
        viewer.findViewById(R.id.delete_button).performClick();
        // With no picture left, the viewer finishes at once and returns the removed file's URI as
        // the first entry of removeData.
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(Uri.fromFile(picture).toString(), result.getStringArrayListExtra("removeData").get(0));
        // Passing the viewer's start intent lets Robolectric route the result to the compose
        // screen's matching request; afterwards the draft has no attachment.
        shadowOf(compose).receiveResult(next, Activity.RESULT_OK, result);
        idle();
        assertFalse(compose.getWorkingMessage().hasAttachment());
    }
}
