/*
 * Boots the app inside Robolectric the way a launcher would and reports what its first screen
 * shows. It installs the host setup, asks the package manager for the package's MAIN/LAUNCHER
 * activity, then builds that activity, makes it visible and drains the main looper. It prints
 * every visible, non-empty text in the window and renders the decor view into a PNG. The fixed
 * qualifiers give a 360x640 dp window at xhdpi, so the picture always has the same size. Native
 * graphics mode makes draw() produce real pixels rather than an empty bitmap.
 */
package com.nordelor.coolsms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordelor.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (not part of the test run): boots the app as the launcher would, prints the
 * texts of its first screen and writes a picture of its window to target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HostSetup.install(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Only the first match is used. If the manifest declares no launcher activity, get(0)
        // throws and the command stops here.
        String name = found.get(0).activityInfo.name;
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher: " + name);
        // Turns the query intent into an explicit one and adds the flags a launcher adds, so the
        // activity gets the same intent a home-screen tap would give it.
        launch.setClassName(RuntimeEnvironment.getApplication(), name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup() runs create, start and resume. visible() attaches the window so the decor view
        // is measured and laid out before it is read below.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Runs whatever the activity posted during setup, so the printed texts and the picture
        // show the settled screen rather than its first frame.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen texts:");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. A zero width or height here would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, so texts under a GONE or INVISIBLE parent are never printed. Buttons and edit
     * fields are TextView subclasses, so their texts are printed too. Each text gets a two-space
     * indent.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
