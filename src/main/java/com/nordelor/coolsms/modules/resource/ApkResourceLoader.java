/*
 * Builds a Resources object for an APK path in two tries: PackageManager archive parsing first,
 * then a fresh AssetManager filled by reflection. A failure of either try is logged and leads to
 * the next try or to null.
 */
package com.nordelor.coolsms.modules.resource;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Opens the resources of an APK file that is not installed (a downloaded theme or plug-in).
 * Returns null when the file is missing or cannot be read.
 */
public class ApkResourceLoader {

    private static final String TAG = "ApkResourceLoader";

    public static Resources load(Context context, String apkPath) {
        if (context == null || apkPath == null || !new File(apkPath).isFile()) {
            return null;
        }
        Resources host = context.getResources();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // The parsed ApplicationInfo has no install location, so both source dirs point at
                // the file that getResourcesForApplication reads.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                return pm.getResourcesForApplication(appInfo);
            }
        } catch (Throwable e) {
            Loger.w(TAG, "package manager could not open " + apkPath + ": " + e);
        }
        try {
            // Fallback: a new AssetManager, with the APK added through the non-public addAssetPath
            // method.
            AssetManager assets = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            Object cookie = addAssetPath.invoke(assets, apkPath);
            // addAssetPath returns a cookie; 0 means the path was not added, so no Resources are
            // built.
            if (cookie instanceof Integer && ((Integer) cookie) == 0) {
                return null;
            }
            // Display metrics and configuration come from the host, so qualifiers resolve as they
            // do for the app.
            return new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
        } catch (Throwable e) {
            Loger.w(TAG, "could not open " + apkPath + ": " + e);
        }
        return null;
    }

    /**
     * Alias of load with the same result.
     */
    public static Resources loadResources(Context context, String apkPath) {
        return load(context, apkPath);
    }

    public static Resources loadApkResources(Context context, String apkPath) {
        return load(context, apkPath);
    }
}
