/*
 * Keeps one shared pair of SelectionManager caches and a list of selected keys. mode picks which
 * cache every entry call uses: 0 for the one named cache2 and 1 for cache4. With any other mode,
 * writes do nothing and reads give false, null or 0. loadArrays copies the active cache into three
 * parallel arrays that the getters then return, so the getters give null until it runs and do not
 * reflect later changes.
 */
package com.nordelor.coolsms.contact;

import com.nordelor.coolsms.ui.contacts.SelectionManager;

import java.util.ArrayList;

public class ContactCacheManager {
    private static ContactCacheManager instance;
    /**
     * Selects the active cache; setMode accepts any value without checking it.
     */
    private int mode = 0;
    private SelectionManager primaryCache = SelectionManager.getInstance("cache2");
    private SelectionManager secondaryCache = SelectionManager.getInstance("cache4");
    private ArrayList selectedKeys = new ArrayList();
    private String[] titles;
    private String[] names;
    private long[] ids;

    public static synchronized ContactCacheManager getInstance() {
        if (instance == null) {
            instance = new ContactCacheManager();
        }
        return instance;
    }

    /**
     * The constructor is public, so instances can be made besides the singleton; each one clears
     * both caches and the selection, just as reset does.
     */
    public ContactCacheManager() {
        primaryCache.clear();
        secondaryCache.clear();
        selectedKeys.clear();
    }

    public void addEntry(long id, String name, String number) {
        if (mode == 0) {
            primaryCache.add(id, name, number);
        } else if (mode == 1) {
            secondaryCache.add(id, name, number);
        }
    }

    /**
     * Calls remove on the active cache with all three values.
     */
    public void updateEntry(long id, String name, String number) {
        if (mode == 0) {
            primaryCache.remove(id, name, number);
        } else if (mode == 1) {
            secondaryCache.remove(id, name, number);
        }
    }

    public boolean containsEntry(long id, String name) {
        if (mode == 0) {
            return primaryCache.contains(id, name);
        } else if (mode == 1) {
            return secondaryCache.contains(id, name);
        }
        return false;
    }

    public ArrayList getEntries() {
        if (mode == 0) {
            return primaryCache.getEntries();
        } else if (mode == 1) {
            return secondaryCache.getEntries();
        }
        return null;
    }

    /**
     * Needs mode 0 or 1, since getEntries returns null otherwise. Index i of titles, names and ids
     * all comes from entry i, and titles holds the entry's number rather than its name.
     */
    public void loadArrays() {
        ArrayList entries = getEntries();
        titles = new String[entries.size()];
        names = new String[entries.size()];
        ids = new long[entries.size()];

        for (int i = 0; i < entries.size(); i++) {
            SelectionManager.SelectionEntry entry = (SelectionManager.SelectionEntry) entries.get(i);
            titles[i] = entry.number;
            names[i] = entry.name;
            ids[i] = entry.id;
        }
    }

    public String[] getTitles() {
        return titles;
    }

    public String[] getNames() {
        return names;
    }

    public long[] getIds() {
        return ids;
    }

    public void selectKey(String key) {
        selectedKeys.add(key);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal key, and selectKey accepts duplicates,
     * so a key added twice needs two removals.
     */
    public void removeSelected(String key) {
        selectedKeys.remove(key);
    }

    public void clearSelected() {
        selectedKeys.clear();
    }

    /**
     * Returns the live list, whereas copySelected returns a new list holding the same elements
     * that later selection changes do not affect.
     */
    public ArrayList getSelected() {
        return selectedKeys;
    }

    public ArrayList copySelected() {
        ArrayList cloned = new ArrayList();
        for (Object s : selectedKeys) {
            cloned.add(s);
        }
        return cloned;
    }

    public int getCount() {
        if (mode == 0) {
            return primaryCache.size();
        } else if (mode == 1) {
            return secondaryCache.size();
        }
        return 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void reset() {
        primaryCache.clear();
        secondaryCache.clear();
        selectedKeys.clear();
    }
}
