/*
 * Holds one app-wide current theme index, stored under the key "theme" in the "theme.pref"
 * preferences, and maps a typed-array resource id to the resource for that index. initTheme must
 * run first, because setup assigns the context and dispatcher that the other methods use.
 * applyTheme stores a change and passes it to a ThemeDispatcher. The default one,
 * DefaultThemeDispatcher, keeps listeners through weak references. The id arrays read from each
 * typed array are cached by array id.
 */
package com.nordelor.coolsms.ui.store.material.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.nordelor.coolsms.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThemeManager {
    public static class ThemeInfo {
        public final int themeId;

        public ThemeInfo(int themeId) {
            this.themeId = themeId;
        }
    }

    public interface ThemeDispatcher {
        void dispatchTheme(int theme);

        void addListener(OnThemeChangedListener l);

        void removeListener(OnThemeChangedListener l);
    }

    public interface OnThemeChangedListener {
        void onThemeChanged(@Nullable ThemeInfo themeInfo);
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ThemeManager instance;

    private Context context;
    private int currentTheme;
    private int themeCount;

    /**
     * Reads the first attribute of the ThemableView styleable and returns 0 when it is absent.
     */
    public static int getThemeResourceId(Context context, AttributeSet attrs, int def,
                                         int defres) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemableView, def, defres);
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * Caches the id array for each typed-array resource id; entries are never evicted.
     */
    private SparseArray themeCache = new SparseArray();

    public static void initTheme(Context context, int themeCount, int defaultTheme,
                                 @Nullable ThemeDispatcher themeDispatcher) {
        ThemeManager.getInstance().setup(context, themeCount, defaultTheme, themeDispatcher);
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null)
                    instance = new ThemeManager();
            }
        }
        return instance;
    }

    protected void setup(Context context, int themeCount, int defaultTheme,
                         @Nullable ThemeDispatcher themeDispatcher) {
        this.context = context;
        // Without a supplied dispatcher, DefaultThemeDispatcher is used.
        dispatcher = themeDispatcher != null ? themeDispatcher : new DefaultThemeDispatcher();
        this.themeCount = themeCount;
        currentTheme = getPrefs().getInt("theme", defaultTheme);
        // a stored theme outside the known range falls back to the default
        if (currentTheme >= this.themeCount)
            applyTheme(defaultTheme);
    }

    /**
     * Example: an array with three entries gives three resource ids in order, and an entry that is
     * not a resource gives 0.
     */
    private int[] loadResourceIds(Context context, int themeId) {
        TypedArray colorInFile = context.getResources().obtainTypedArray(themeId); // resources in
        // the file
        int[] colorIds = new int[colorInFile.length()];
        for (int i = 0; i < colorIds.length; i++)
            colorIds[i] = colorInFile.getResourceId(i, 0);
        colorInFile.recycle();
        return colorIds;
    }

    private int[] getResourceIds(int themeId) {
        int[] colorIds = (int[])themeCache.get(themeId);
        if (colorIds == null) {
            colorIds = loadResourceIds(context, themeId);
            themeCache.put(themeId, colorIds);
        }
        return colorIds;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("theme.pref", Context.MODE_PRIVATE);
    }

    private void notifyDispatcher(int theme) {
        dispatcher.dispatchTheme(theme);
    }

    /**
     * Calls made off the main thread and calls passing the current theme change nothing and return
     * false; otherwise the value is written synchronously with commit before listeners are
     * notified.
     */
    public boolean applyTheme(int theme) {
        boolean changed = false;
        // Must be called from main thread(ui thread)
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (currentTheme != theme) {
                currentTheme = theme;
                getPrefs().edit().putInt("theme", currentTheme).commit();
                notifyDispatcher(currentTheme);
                changed = true;
            }
        }
        return changed;
    }

    public int getCurrentResourceId(int themeId) {
        return getResourceId(themeId, currentTheme);
    }

    /**
     * theme indexes the array; for example, theme 1 on a three-entry array gives the second id,
     * and an index past the end throws ArrayIndexOutOfBoundsException.
     */
    public int getResourceId(int themeId, int theme) {
        return getResourceIds(themeId)[theme];
    }

    public void addListener(@NonNull OnThemeChangedListener l) {
        dispatcher.addListener(l);
    }

    public void removeListener(@NonNull OnThemeChangedListener l) {
        dispatcher.removeListener(l);
    }

    /**
     * Null until setup runs, so addListener, removeListener and applyTheme need initTheme first.
     */
    private ThemeDispatcher dispatcher;

    public static class DefaultThemeDispatcher implements ThemeDispatcher {
        /**
         * Weak references, so this list does not keep listeners reachable; cleared entries are
         * pruned on every add, remove and dispatch.
         */
        ArrayList listeners = new ArrayList();

        @Override
        public void addListener(OnThemeChangedListener l) {
            // Scans from the end so removing cleared entries skips nothing; a duplicate is found
            // by identity, so each listener is stored once.
            boolean existed = false;
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference reference = (WeakReference)listeners.get(i);
                if (reference.get() == null) {
                    listeners.remove(i);
                } else if (reference.get() == l)
                    existed = true;
            }
            if (!existed) {
                listeners.add(new WeakReference(l));
            }
        }

        @Override
        public void removeListener(OnThemeChangedListener l) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference reference = (WeakReference)listeners.get(i);
                // Removes every entry holding l as well as any cleared entry.
                if (reference.get() == null || reference.get() == l) {
                    listeners.remove(i);
                }
            }
        }

        @Override
        public void dispatchTheme(int theme) {
            // One ThemeInfo is shared by all listeners, which are called in reverse order of
            // registration.
            ThemeInfo ti = new ThemeInfo(theme);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference reference = (WeakReference)listeners.get(i);
                OnThemeChangedListener listener = (OnThemeChangedListener)reference.get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    listener.onThemeChanged(ti);
                }
            }
        }
    }
}
