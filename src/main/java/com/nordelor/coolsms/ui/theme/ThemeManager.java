/*
 * Resolves colours, drawables, bitmaps and colour state lists against the user's chosen theme. The
 * default theme uses the app's own Resources. Any other theme is loaded on demand from a
 * .coolsmstheme file in the theme folder or from an installed package, then cached. Each resource
 * is looked up there by entry name, with the app's value as fallback. applyTheme(String) checks
 * and saves a new name, reloads the cache, bumps the version and notifies ThemeListeners, and the
 * static methods style an activity's status bar and window.
 */
package com.nordelor.coolsms.ui.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.coolsmscom.BasicSkinListActivity;
import com.nordelor.coolsms.modules.resource.ApkResourceLoader;
import com.nordelor.coolsms.smspopup.SmsPopupActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.store.sticker.StickerUtils;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.SmsCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

    private static ThemeManager instance;

    public static final String ACTION_APPLY_THEME = AppConstants.actionPrefix + ".applytheme";
    public static final String ACTION_APPLY_THEME_INTERNAL = AppConstants.actionPrefix + ".applytheme.internal";

    private Context context;
    /**
     * Holds the current theme's Resources, or null while not loaded or after a failed load;
     * loadResources acts only while this is null, so every getter retries a failed load.
     */
    private Resources resources;
    private String themeDir;

    private String themeOverride;
    private boolean themeOverrideEnabled = false;

    /**
     * Starts at 1 and grows by one on each theme switch, so a stored value that differs from
     * getVersion() shows the theme has changed since it was read.
     */
    private int version = 1;

    /**
     * A raw list of ThemeListener objects, created on the first addListener call; it stays null
     * until then, and applyTheme checks for that.
     */
    public List listeners;

    private ThemeManager() {
        context = MmsApp.getApplication();
        themeDir = FileUtils2.getAppDir(".theme");
        loadResources();
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private void loadResources() {
        if (resources == null) {
            if (isDefaultTheme()) {
                resources = context.getResources();
            } else {

                try {

                    // A <theme>.coolsmstheme file in the theme folder wins over an installed
                    // package of the same name. Any failure leaves resources null, and the getters
                    // then fall back to the app's own resources.
                    String apkPath = themeDir + "/" + getThemeName() + ".coolsmstheme";
                    if (FileUtils2.fileExists(apkPath)) {
                        resources = ApkResourceLoader.load(context, apkPath);
                    } else {
                        resources = context.createPackageContext(getThemeName(),
                                Context.CONTEXT_IGNORE_SECURITY).getResources();
                    }

                } catch (Throwable e) {
                    // Resources don't exist
                }
            }

        }
    }

    /**
     * An enabled override wins; otherwise this returns the name saved by applyTheme, defaulting to
     * the app's package name, which isDefaultTheme treats as the default theme.
     */
    public String getThemeName() {
        if (themeOverrideEnabled) {
            return themeOverride;
        } else {
            return SharedPrefsHelper.getPreferences(context, "cooltheme").getString(
                    "key_cur_theme", MmsApp.MESSAGING_PACKAGE_NAME);
        }
    }

    /** A colour of the current theme; the app's own colour when the theme has none. */
    public int getColor(int resId) {
        loadResources();
        try {
            if (resources != null && !isDefaultTheme()) {
                // Themed lookups go by name: the app's id gives an entry name, which is searched
                // in the theme with the theme name as package. For example, an app colour named
                // "bg" maps to the theme's colour "bg", and when the theme lacks it getIdentifier
                // gives 0 and the app's colour is used.
                String resName = context.getResources().getResourceEntryName(resId);
                int id = resources.getIdentifier(resName, "color", getThemeName());
                if (id != 0) {
                    return resources.getColor(id);
                }
            }
        } catch (Exception e) {
            // not in the theme package
        }
        return context.getResources().getColor(resId);
    }

    public Drawable getDrawable(int resId) {
        loadResources();

        Drawable d = null;
        try {
            // Null resources means no theme could be loaded, so the app's drawable is used; a
            // throw in any branch leaves null as the result.
            if (resources == null) {
                d = context.getResources().getDrawable(resId);
            } else if (isDefaultTheme()) {
                d = resources.getDrawable(resId);
            } else {
                String resName = context.getResources().getResourceEntryName(resId);
                String theme = getThemeName();
                int id = resources.getIdentifier(resName, "drawable", theme);
                if (id != 0) {
                    d = resources.getDrawable(id);
                } else {
                    d = context.getResources().getDrawable(resId);
                }

            }
        } catch (Throwable ex) {
            // Resource could not be loaded; return null
        }

        return d;
    }

    public Bitmap getBitmap(int resId) {
        loadResources();

        Bitmap d = null;
        try {
            // Makes the same three-way choice as getDrawable and decodes a new Bitmap on each
            // call.
            if (resources == null) {
                d = BitmapFactory.decodeResource(context.getResources(), resId);
            } else if (isDefaultTheme()) {
                d = BitmapFactory.decodeResource(resources, resId);
            } else {
                String resName = context.getResources().getResourceEntryName(resId);
                String theme = getThemeName();
                int id = resources.getIdentifier(resName, "drawable", theme);
                if (id != 0) {
                    d = BitmapFactory.decodeResource(resources, id);
                } else {
                    d = BitmapFactory.decodeResource(context.getResources(), resId);
                }

            }
        } catch (Throwable ex) {
            // Bitmap could not be loaded; return null
        }

        return d;
    }

    public ColorStateList getColorStateList(int resId) {
        loadResources();

        ColorStateList d = null;
        try {
            if (resources == null) {
                d = context.getResources().getColorStateList(resId);
            } else if (isDefaultTheme()) {
                d = resources.getColorStateList(resId);
            } else {
                String resName = context.getResources().getResourceEntryName(resId);
                String theme = getThemeName();
                // Colour state lists are looked up under the "color" type, as in getColor.
                int id = resources.getIdentifier(resName, "color", theme);
                if (id != 0) {
                    d = resources.getColorStateList(id);
                } else {
                    d = context.getResources().getColorStateList(resId);
                }

            }
        } catch (Throwable ex) {
            // Fall back to a plain black color list
            d = new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { 0xFF000000 });
        }

        return d;
    }

    /**
     * Loads the themed bitmap of resId ahead of its first use.
     */
    public Bitmap preloadBitmap(int resId) {
        return getBitmap(resId);
    }

    public int getVersion() {
        return version;
    }

    public void incrementVersion() {
        version++;
    }

    public void applyTheme(String newThemeName) {
        // The sticker reset runs on every call, even when the name is empty or unchanged and
        // nothing else happens.
        StickerUtils.reset();

        if (TextUtils.isEmpty(newThemeName) || newThemeName.equals(getThemeName())) {
            return;
        }

        // The app's own package needs no check. Any other name must exist as a theme file or load
        // through PackageUtil.loadThemePackage; otherwise the saved theme is left as it is.
        if (!MmsApp.MESSAGING_PACKAGE_NAME.equals(newThemeName)) {
            // Ensure that the new theme exists!
            try {

                if (!FileUtils2.fileExists(themeDir + "/" + newThemeName + ".coolsmstheme")) {
                    if (!PackageUtil.loadThemePackage(context, newThemeName)) {
                        return;
                    }

                }

            } catch (Exception e) {
                // The new theme doesn't exist, so don't switch.
                return;
            }
        }

        // commit writes synchronously, so getThemeName and loadResources see the new name at once.
        SharedPrefsHelper.getPreferences(context, "cooltheme").edit()
                .putString("key_cur_theme", newThemeName).commit();

        // Reload resources
        resources = null;
        // loadResources loads only while the cache is null, which the line above ensures; without
        // it the old theme's resources would stay.
        loadResources();

        incrementVersion();

        if (listeners != null) {
            // Listeners are called in the order they were added, with the name now saved; a
            // listener added twice is called twice.
            for (int i = 0; i < listeners.size(); i++) {
                ThemeListener l = (ThemeListener) listeners.get(i);
                l.onThemeChanged(getThemeName());
            }
        }

    }

    public boolean isDefaultTheme() {
        // With the override on, the theme never counts as default, even if the override names the
        // app's package.
        if (themeOverrideEnabled) {
            return false;
        } else {
            return getThemeName().equals(MmsApp.MESSAGING_PACKAGE_NAME);
        }
    }

    public void addListener(ThemeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList(2);
        }

        // Null listeners are ignored but duplicates are kept, and removeListener drops only the
        // first matching entry.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public static void applyWindowStyle(Context context) {
        // Does nothing unless SmsCompat.isKitKatWatch() is true and the context is an Activity;
        // the popup activity is left unstyled.
        if (SmsCompat.isKitKatWatch()) {
            if (context != null && context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity instanceof SmsPopupActivity) {
                    return;
                }
                Window window = activity.getWindow();
                if (!getInstance().getThemeName().equals(MmsApp.MESSAGING_PACKAGE_NAME)) {
                    // Under a non-default theme, the skin activities only lose the system bar flag
                    // and keep their own window background; every other activity gets the app's
                    // status bar styling below.
                    if (activity instanceof BasicSkinActivity || activity instanceof BasicSkinListActivity) {
                        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        window.clearFlags(Integer.MIN_VALUE);
                        return;
                    }
                }
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                window.addFlags(Integer.MIN_VALUE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setBackgroundDrawableResource(R.drawable.cooltheme_top_statusbar_color_bg);
                try {
                    // setStatusBarColor is looked up by reflection for older SDKs
                    Method method = window.getClass().getMethod("setStatusBarColor", int.class);
                    // Any failure here, such as the method being absent, is ignored, and the flags
                    // and background set above stay in place.
                    method.invoke(window, context.getResources().getColor(R.color.top_statusbar_color));
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Both static Activity entries only restyle the window; neither switches the theme, which only
     * applyTheme(String) does.
     */
    public static void applyTheme(Activity activity) {
        applyWindowStyle(activity);
    }

    /**
     * Styles the activity's window again after a theme change.
     */
    public static void reloadTheme(Activity activity) {
        applyWindowStyle(activity);
    }
}
