/*
 * Robolectric tests of two entry points into an outside launcher: the theme-applied page's "more
 * themes" button and the home chooser clone. Each test builds its activity from an explicit
 * intent, acts on it, then reads the next started intent from the activity's shadow. It checks
 * that the intent is implicit, has the expected action, categories and extras, and that the
 * activity is finishing. The chooser test builds ResolverActivity twice. The first run has no
 * platform chooser registered. The second run first registers a fake "android" package that holds
 * the platform ResolverActivity, system resources and two home launchers. assertHandedOn checks
 * both runs in the same way.
 */
package com.nordelor.coolsms.ui.coollaucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.adcontrol.ThemeAppliedAdActivity;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The outside launcher's entries. Nothing in the app starts ThemeAppliedAdActivity or ResolverActivity
 * (manifest entries without filters), so each test starts them with the explicit intent their entry takes.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeLauncherTest {

    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so each activity built afterwards starts from a host that
        // HostSetup.install has prepared on this application.
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
    }

    @Test
    public void moreThemesOpensTheOutsideLaunchersThemes() {
        ThemeAppliedAdActivity page = Robolectric.buildActivity(ThemeAppliedAdActivity.class,
                new Intent(app, ThemeAppliedAdActivity.class)).setup().get();
        page.findViewById(R.id.theme_more).performClick();
        Intent themes = shadowOf(page).getNextStartedActivity();
        // The action is matched by suffix only, so any package prefix passes; the message argument
        // prints the real action when the check fails.
        assertTrue(themes.getAction(), themes.getAction().endsWith(".MyThemes"));
        assertTrue(themes.hasCategory(Intent.CATEGORY_DEFAULT));
        // A null component means the intent is implicit and is resolved by whatever app declares
        // the action.
        assertNull(themes.getComponent());
        // The default of 0 makes a missing extra fail instead of matching by accident.
        assertEquals(8, themes.getIntExtra("from_where", 0));
        assertEquals("message", themes.getStringExtra("entrance"));
        // The page must close itself once it has handed the user on.
        assertTrue(page.isFinishing());
    }

    /** The home chooser clone lays out the chooser, then hands the request to the system's chooser once. */
    @Test
    public void homeChooserHandsTheRequestToTheSystemChooserOnce() {
        // The "type" extra is a marker that assertHandedOn expects to find unchanged on the intent
        // passed to the system.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(app, ResolverActivity.class).putExtra("type", "org.example.beta");
        // Without the platform's chooser resources it goes straight to the system.
        assertHandedOn(Robolectric.buildActivity(ResolverActivity.class, home).setup().get());

        // Registers a package named "android" that holds the internal ResolverActivity, with its
        // resources mapped to Resources.getSystem(), so the second build finds the chooser
        // resources the first build lacked.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = "android";
        pm.installPackage(system);
        pm.addActivityIfNotPresent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
        ShadowPackageManager.resources.put("android", Resources.getSystem());
        // Two home launchers with MAIN/HOME/DEFAULT filters give the chooser more than one
        // candidate; "org.example.beta" is also the value of the marker extra.
        for (String pkg : new String[] {"org.example.alpha", "org.example.beta"}) {
            ComponentName launcher = new ComponentName(pkg, pkg + ".Home");
            pm.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(launcher, filter);
        }
        // sAlwaysView is static and can still hold a view from an earlier build, so it is cleared
        // to prove that this build sets it.
        ResolverActivity.sAlwaysView = null;
        ResolverActivity chooser = Robolectric.buildActivity(ResolverActivity.class, home).setup().get();
        // the platform's "Always" button, which the guide points at
        assertNotNull(ResolverActivity.sAlwaysView);
        assertHandedOn(chooser);
    }

    private static void assertHandedOn(Activity chooser) {
        // Drains posted work so that a hand-off queued on the main looper has run before the
        // started intents are read.
        ShadowLooper.idleMainLooper();
        Intent system = shadowOf(chooser).getNextStartedActivity();
        assertNull(system.getComponent());
        assertTrue(system.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("org.example.beta", system.getStringExtra("type"));
        // A second read returning null proves the request was started exactly once, not once for
        // each layout pass.
        assertNull("started twice", shadowOf(chooser).getNextStartedActivity());
        assertTrue(chooser.isFinishing());
    }
}
