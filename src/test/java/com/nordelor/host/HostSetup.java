/*
 * Test helper: registers the host stand-ins of the platform's Telephony and Contacts providers
 * (com.nordelor.host.HostProviders, under stubs/) with Robolectric, and makes this app the
 * default SMS app as a user would (Telephony.Sms.getDefaultSmsPackage and the SMS role).
 */
package com.nordelor.host;

import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.Context;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

public final class HostSetup {
    private HostSetup() {
    }

    /** Call once per test (e.g. in @Before) before the app touches SMS, MMS or contacts. */
    public static void install() {
        install(RuntimeEnvironment.getApplication());
    }

    /** The same for a given application context, e.g. from a test Application's onCreate. */
    public static void install(Context context) {
        for (int i = 0; i < HostProviders.PROVIDERS.length; i++) {
            Class<? extends ContentProvider> provider = HostProviders.PROVIDERS[i];
            Robolectric.setupContentProvider(provider, HostProviders.AUTHORITIES[i]);
        }
        String pkg = context.getPackageName();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, pkg, Process.myUserHandle());
        RoleManager roles = context.getSystemService(RoleManager.class);
        if (roles != null) {
            ShadowRoleManager shadow = Shadow.extract(roles);
            shadow.addAvailableRole(RoleManager.ROLE_SMS);
            shadow.addHeldRole(RoleManager.ROLE_SMS);
        }
        // Robolectric calls MmsApp.onTerminate after each test (a device never does), and it quits the
        // shared handler thread, which stays a static across the tests of one run: start it again.
        com.nordelor.coolsms.util.HandlerThreadManager.getInstance().getHandlerThread();
        // The thread list's cache lives as long as the process and watches the providers of the
        // application it began with: each test's application begins a new one.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.nordelor.coolsms.coolsmsconv.ConversationHelper.class, "instance", null);
    }
}
