/*
 * Shares a 400x300 PNG into the app with ACTION_SEND and checks that the compose screen forwards
 * it, for a result, to the big-MMS image editor. The test then runs that editor by hand from the
 * captured intent and waits for it to finish with RESULT_OK. It must hand back a compressed copy
 * inside the big-MMS folder that is smaller than the original. Finally the editor's result is fed
 * back into compose, whose working message must end with a one-slide slideshow. The application
 * class and the idle and waitFor helpers come from ResourceStoreTest.
 */
package com.nordelor.coolsms.bigmms;

import static com.nordelor.coolsms.ui.store.activity.ResourceStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreTest;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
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

/** A picture shared into the app goes through the big-MMS image editor, which hands back the compressed file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ResourceStoreTest.StoreApp.class)
public class ImageEditorForBigMmsTest {

    @Before
    public void setUp() {
        HostSetup.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sharedPictureIsCompressedIntoBigMmsAndAttached() throws Exception {
        // The picture is put on the emulated external storage, so the file URI below points at a
        // real, readable file.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/b.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        // The share target is resolved through the package manager instead of naming the compose
        // class, so the manifest's intent filter for image/png is exercised as well.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        send.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, send).setup().visible().get();
        ResourceStoreTest.idle();
        // Robolectric does not start the requested activity. The intent compose asked for is taken
        // from its shadow and must name the editor class.
        ShadowActivity.IntentForResult editor = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ImageEditorForBigMms.class.getName(), editor.intent.getComponent().getClassName());

        ActivityController<ImageEditorForBigMms> run = Robolectric.buildActivity(ImageEditorForBigMms.class, editor.intent);
        ImageEditorForBigMms screen = run.setup().get();
        // The editor does its work after setup, so the test polls until it has called finish
        // before reading its result.
        waitFor(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ArrayList<Bundle> files = result.getParcelableArrayListExtra("result_arraylist");
        // The result list carries one Bundle per file. FileInfo reads the paths back out of the
        // first one.
        FileInfo compressed = new FileInfo(files.get(0));
        assertTrue(compressed.thumbnailPath, compressed.thumbnailPath.startsWith(ImageEditorForBigMms.DIR_BIG_MMS_FILE_SAVE));
        // Both bounds matter: the copy must contain bytes, and it must be smaller than the PNG
        // written at the start.
        assertTrue(new File(compressed.thumbnailPath).length() > 0
                && new File(compressed.thumbnailPath).length() < picture.length());

        // The result is delivered under the same intent compose started, so compose treats it as
        // the answer to its own request.
        shadowOf(compose).receiveResult(editor.intent, Activity.RESULT_OK, result);
        waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 1);
    }
}
