/*
 * Test Application, named in src/test/resources/robolectric.properties: as on a device, the host's
 * providers (HostSetup) are there and shared storage is mounted before MmsApp.onCreate runs.
 */
package com.nordelor.host;

import android.os.Environment;

import com.nordelor.coolsms.MmsApp;

import org.robolectric.shadows.ShadowEnvironment;

public class HostApp extends MmsApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostSetup.install(this);
        super.onCreate();
    }
}
