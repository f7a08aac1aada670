// Stand-in: replaces the platform's hidden package monitor (com.android.internal.content.PackageMonitor) for the chooser clone.
package com.nordelor.coolsms.ui.coollaucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells onSomePackagesChanged() when an app is installed, removed or changed.
 */
public abstract class PackageMonitor {

    public boolean registered;

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSomePackagesChanged();
        }
    };

    /**
     * Here externalStorage is ignored and a second call returns quietly; the platform monitor also
     * registers for external-storage broadcasts and throws IllegalStateException instead.
     */
    public void register(Context context, Looper thread, boolean externalStorage) {
        if (registered) {
            return;
        }
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter, null, thread == null ? null : new Handler(thread));
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void onSomePackagesChanged() {
    }
}
