/*
 * Robolectric test of the rate guide on the main screen. setUp installs the host, registers a
 * store package and sends ApkInstalledReceiver a PACKAGE_ADDED broadcast for it. The test then
 * checks that a first launch shows no guide. Next it moves the stored first-run time nine hours
 * back, calls recordFirstRunTime and resumes the main screen, which must now show the enjoy
 * dialog. Answering yes and accepting the rate dialog must open the store page for this app's
 * package and turn the guide off.
 */
package com.nordelor.coolsms.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.content.DialogInterface;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.ui.ApkInstalledReceiver;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The rate guide: shown on the main screen once eight hours after the first run. */
@RunWith(RobolectricTestRunner.class)
public class RateGuideTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        // The receiver is called directly with the intent the system would broadcast when that
        // package is installed.
        new ApkInstalledReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.vending")));
    }

    @Test
    public void guideAfterEightHoursLeadsToTheStorePage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible();
        ShadowLooper.idleMainLooper();
        // Passes when no dialog was ever shown or when the latest dialog is not showing.
        assertFalse("guide before eight hours", ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());

        // Nine hours later the app starts again (it keeps its first-run time).
        CustomPreference first = CustomPreference.getInstance(context);
        // 9 * 3600 * 1000L is 32,400,000 ms, one hour past the eight-hour mark; the L suffix keeps
        // the product a long.
        first.putString("pref_key_first_run_mili_sec", String.valueOf(System.currentTimeMillis() - 9 * 3600 * 1000L));
        first.commit(context);
        // Called by name through reflection so the app reloads the backdated first-run time before
        // the screen resumes.
        ReflectionHelpers.callInstanceMethod(MmsApp.getMmsApp(), "recordFirstRunTime");
        // A pause and resume of the same activity, not a new launch, is the trigger this test
        // relies on to show the guide.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        Dialog enjoy = ShadowDialog.getLatestDialog();
        assertTrue(enjoy.isShowing());
        enjoy.findViewById(R.id.guide_enjoy_yes).performClick();
        ShadowLooper.idleMainLooper();

        android.support.v7.app.AlertDialog rate = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        // The store intent must be a market details URI for this app's own package.
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        // After the user agrees to rate, the guide must not be offered again.
        assertFalse(GuidePrefs.shouldShowGuide());
    }
}
