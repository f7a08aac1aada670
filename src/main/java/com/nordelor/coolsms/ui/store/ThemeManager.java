/*
 * Gives process-wide access to theme packages stored as files under the theme directory. It lists
 * and deletes them, and loads preview drawables from a theme file's own resources. The list is
 * re-read from disk on each getThemeList and hasTheme call, so it follows the current directory
 * contents.
 */
package com.nordelor.coolsms.ui.store;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.resource.ApkResourceLoader;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.util.FileUtils2;

import java.util.ArrayList;

public class ThemeManager {

    private static ThemeManager instance = null;
    private static Object lock = new Object();

    private ArrayList themeList;
    private String themeBasePath;
    private String selectedTheme;

    ThemeManager() {
        themeList = new ArrayList();
        themeBasePath = ImageStorage.getThemeDirPath();
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ThemeManager();
            }
        }

        return instance;
    }

    /**
     * Theme files carry the .coolsmstheme suffix, so the name "blue" matches only
     * "blue.coolsmstheme".
     */
    public boolean hasTheme(String name) {
        boolean has = false;
        String entry = name + ".coolsmstheme";

        themeList = getThemeList();
        if ((themeList != null) && (themeList.size() != 0)) {
            for (int i = 0; i < themeList.size(); i++) {
                String str = (String) themeList.get(i);
                if (str.equals(entry)) {
                    has = true;
                }
            }
        }

        return has;
    }

    public ArrayList getThemeList() {
        themeList = ImageStorage.listShareFileNames(themeBasePath);

        return themeList;
    }

    public Drawable getPreviewDrawable(String entry, int gradient) {
        int preview = 0;
        Resources res = MmsApp.getApplication().getResources();
        String path = themeBasePath + entry;
        // When the theme file exists, its resources are loaded through ApkResourceLoader.
        // Otherwise the lookups below run against the app's own resources.
        if (FileUtils2.exists(path)) {
            res = ApkResourceLoader.loadResources(MmsApp.getApplication(), path);
        }
        // The package for getIdentifier is the entry without its extension, e.g.
        // "blue.coolsmstheme" gives "blue". An entry without a dot throws.
        String pkg = entry.substring(0, entry.lastIndexOf("."));

        // gradient values 0, 1 and 2 each select their own preview name. Any other value, such as
        // 5 or -1, selects cooltheme_preview3_sms.
        if (gradient == 0) {
            preview = res.getIdentifier("cooltheme_preview", "drawable", pkg);
        } else if (gradient == 1) {
            preview = res.getIdentifier("cooltheme_preview1_sms", "drawable", pkg);
        } else if (gradient == 2) {
            preview = res.getIdentifier("cooltheme_preview2_sms", "drawable", pkg);
        } else {
            preview = res.getIdentifier("cooltheme_preview3_sms", "drawable", pkg);
        }

        // getIdentifier returns 0 when no such drawable exists, so the app's loading placeholder
        // is returned instead.
        if( preview == 0) {
            return MmsApp.getApplication().getResources().getDrawable(R.drawable.theme_detail_laoding_pic);
        }

        return res.getDrawable(preview);
    }

    public void setSelectedTheme(String name) {
        this.selectedTheme = name;
    }

    public String getSelectedTheme() {
        return selectedTheme;
    }

    public void deleteTheme(String entry) {
        String content = themeBasePath + entry;
        FileUtils2.deleteFile(content);
    }
}
