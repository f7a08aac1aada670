/*
 * Keeps the process-wide list of installed sticker entry names and builds paths to their unpacked
 * resources. The list is persisted in the "coolsticker" preferences as one '#'-joined string.
 * loadStickerList rebuilds it from there, or from the files under basePath + "unzip/" when nothing
 * is saved, and every change is written back through saveStickerList. Display names live only in
 * memory in nameMap, filled by putName and read by getStickerName.
 */
package com.nordelor.coolsms.ui.store;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.FileUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile StickerManager instance = null;
    private static Object lock = new Object();

    private ArrayList stickerList;
    private HashMap nameMap;
    private String basePath;
    private String selectedName;

    private SharedPreferences prefs;

    /**
     * Runs loadStickerList, so the first getInstance call reads preferences and may list the
     * sticker directory.
     */
    StickerManager() {
        stickerList = new ArrayList();
        nameMap = new HashMap();
        basePath = ImageStorage.getStickerDirPath();
        prefs = SharedPrefsHelper.getPreferences(MmsApp.getApplication(), "coolsticker");

        loadStickerList();
    }

    public static StickerManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StickerManager();
                }
            }
        }

        return instance;
    }

    public boolean hasSticker(String name) {
        boolean has = false;
        // Entries are stored with the .coolsmssticker suffix, so "abc" matches only
        // "abc.coolsmssticker".
        String stickerName = name + ".coolsmssticker";

        if (stickerList != null && stickerList.size() != 0) {
            for (int i = 0; i < stickerList.size(); i++) {
                String entry = (String) stickerList.get(i);
                if (entry.equals(stickerName)) {
                    has = true;
                }
            }
        }

        return has;
    }

    /**
     * Returns the live list itself. Changes a caller makes are persisted only on the next
     * saveStickerList.
     */
    public ArrayList getStickerList() {
        if (stickerList != null) {
            return stickerList;
        } else {
            return null;
        }
    }

    public void loadStickerList() {
        if (stickerList != null) {
            if (stickerList.size() != 0) {
                stickerList.clear();
            }

            String s = prefs.getString("sticker_list", null);
            if (s != null) {
                // split drops trailing empty strings, so the saved "a#b#" yields ["a", "b"].
                String entryList[] = s.split("#");
                for (int i = 0; i < entryList.length; i++) {
                    stickerList.add(entryList[i]);
                }
            }

            // An empty or absent saved list falls back to the directory listing, which is then
            // saved below.
            if (stickerList.size() == 0) {
                ArrayList entryList = ImageStorage.listShareFileNames(basePath + "unzip/");
                if (entryList != null) {
                    stickerList.addAll(entryList);
                }
            }
            saveStickerList();
        }
    }

    public void saveStickerList() {
        // Each entry is followed by '#', e.g. ["a", "b"] becomes "a#b#". An empty list removes the
        // key instead of saving an empty string.
        String s = new String();

        if (stickerList != null) {
            if (stickerList.size() > 0) {
                for (int i = 0; i < stickerList.size(); i++) {
                    s += (String) stickerList.get(i) + "#";
                }
                prefs.edit().putString("sticker_list", s).commit();
            } else if (stickerList.size() == 0) {
                prefs.edit().remove("sticker_list").commit();
            }
        }
    }

    public void addSticker(String stickerName) {
        if (stickerList != null) {
            // Adding a name that is already present appends it again, and the list is saved
            // immediately.
            stickerList.add(stickerName);
            saveStickerList();
        }
    }

    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }

    public String getSelectedName() {
        return selectedName;
    }

    /**
     * Deletes only the unpacked file or folder. stickerList and the saved list are left unchanged.
     */
    public void deleteSticker(String entry) {
        String content = basePath + "unzip/" + entry;
        FileUtils2.deleteFile(content);
    }

    public String getStickerName(String entry) {
        // The entry must contain a '.', otherwise substring throws. The id is everything before
        // the last dot; it is looked up in nameMap, falling back to "Sticker".
        String id = entry.substring(0, entry.lastIndexOf("."));
        String name = null;

        if (stickerList != null) {
            if (nameMap.size() > 0) {
                name = (String) nameMap.get(id);
            }
        }

        return name == null ? "Sticker" : name;
    }

    public void putName(String entry, String name) {
        if (nameMap == null) {
            nameMap = new HashMap();
        }
        nameMap.put(entry, name);
    }

    public Bitmap getDeskIcon(String entry) {
        String path = basePath + "/unzip/" + entry + "/res/drawable-xhdpi-v4/icon_desk.png";
        return BitmapUtil.decodeScaled(path, 3);
    }

    public Drawable getIconDrawable(String entry) {
        String path = basePath + "/unzip/" + entry + "/res/drawable-xhdpi-v4/icon.png";
        // createFromPath returns null when the file is missing or cannot be decoded.
        return BitmapDrawable.createFromPath(path);
    }

    public String getBigFaceDir(String entry) {
        return basePath + "/unzip/" + entry + "/assets/bigfacesmall/";
    }

    public String getRawDir(String entry) {
        return basePath + "/unzip/" + entry + "/res/raw/";
    }
}
