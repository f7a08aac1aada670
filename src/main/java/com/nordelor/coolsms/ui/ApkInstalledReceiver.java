/*
 * Handles package-change broadcasts: it takes the package name from the intent data and records it
 * with PackageUtil for every action. For ACTION_PACKAGE_ADDED it also starts InstallMonitorService
 * with that name. If the added package equals the one MmsConfig reports as the system default
 * language, it stores the current locale language and relaunches the app. A static observer list
 * is also kept, and observers are called only through notifyApkObserver.
 */
package com.nordelor.coolsms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;
import com.nordelor.coolsms.monitor.InstallMonitorService;
import com.nordelor.coolsms.util.PackageUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ApkInstalledReceiver extends BroadcastReceiver {
    public static final String TAG = "ApkInstalled";

    public static final String ZERO_LAUNCHER_TYPE = "cool_launcher_type";

    public interface ApkObserver {
        void onApkChanged(boolean add, String pkg);
    }

    /**
     * Raw static list shared by all callers; entries are cast to ApkObserver when notified.
     */
    private static ArrayList observers = new ArrayList();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String pkg = null;
            if (intent != null && intent.getDataString() != null) {
                pkg = intent.getDataString();
                // Data arrives as package:<name>, so dropping the first eight characters turns
                // package:com.a.b into com.a.b; strings of eight characters or fewer are kept
                // whole.
                if (pkg != null && pkg.length() > 8) {
                    pkg = pkg.substring(8);
                }
            }
            // 记录最近变动的包名
            PackageUtil.recordPackage(pkg);

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // package monitor
                if (pkg != null) {
                    Intent qint = new Intent(context.getApplicationContext(),
                            InstallMonitorService.class);
                    qint.putExtra("pkg", pkg);
                    context.getApplicationContext().startService(qint);
                }

                if (pkg != null) {
                    String languagePkg = MmsConfig
                            .getSystemDefaultLanguage(context.getApplicationContext());
                    if (languagePkg != null
                            && languagePkg.equals(pkg)) {
                        Toast.makeText(context.getApplicationContext(),
                                R.string.using_language, Toast.LENGTH_SHORT).show();
                        // Stores the device language code, for example en, under the app's
                        // language preference key.
                        String lc = Locale.getDefault().getLanguage();
                        AppPreferences.getPreferences(context.getApplicationContext()).putString(
                                "pref_key_setting_coolsmslanguage", lc);
                        Intent i = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        // The app's launch intent is started with CLEAR_TOP and a restart extra,
                        // relaunching its entry activity from the receiver.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("restart", true);
                        context.startActivity(i);
                    }
                }
            }

        }
    }

    public static void addApkObserver(ApkObserver observer) {
        // Null is ignored; adding the same observer twice means it is called twice.
        if (observer != null) {
            observers.add(observer);
        }
    }

    public static void removeApkObserver(ApkObserver observer) {
        if (observer != null) {
            // Removes only the first matching occurrence.
            observers.remove(observer);
        }
    }

    public static void notifyApkObserver(boolean add, String packagename) {
        // Observers are called in registration order, each with the same arguments.
        for (int i = 0, size = observers.size(); i < size; i++) {
            ApkObserver observer = (ApkObserver) observers.get(i);
            if (observer != null) {
                observer.onApkChanged(add, packagename);
            }
        }
    }
}
