/*
 * Keeps a process-wide least-recently-used cache of avatar drawables keyed by string. loadAvatar
 * loads a missing avatar on the caller's thread. requestAvatar instead puts the key in
 * pendingQueue and the source in pendingAvatars; a low-priority background thread then loads the
 * drawable, caches it and calls refresh() on the source. cacheOrder lists keys from least to most
 * recently used, and cachedDrawables holds the drawables. Every method that locks both takes
 * cachedDrawables first, then cacheOrder. Only setTrimEnabled (or a failing loader) starts the
 * loader thread, so queued requests are processed only after setTrimEnabled has been called.
 */
package com.nordelor.coolsms.data;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AvatarCache {
    /**
     * Upper bound for both the cache and the pending queue. setTrimEnabled replaces this default
     * with a value derived from the screen size.
     */
    public static int maxCacheSize = 20;
    public static int loadCounter = 0;
    private static MessageBlockingQueue pendingQueue = new MessageBlockingQueue();
    private static Map pendingAvatars = new HashMap();
    private static List cacheOrder = new LinkedList();
    private static Map cachedDrawables = new HashMap();
    private static Object threadLock = new Object();
    /**
     * When false, the background loader adds entries without evicting, so the cache can grow past
     * maxCacheSize until trimCache runs. loadAvatar evicts either way.
     */
    public static boolean trimEnabled = false;
    private static Thread loadThread;

    public static void setTrimEnabled(boolean enabled) {
        trimEnabled = enabled;
        // Any failure while reading the display leaves maxCacheSize as it was, and the loader
        // thread below is still started.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) MmsApp.getApplication()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            // Uses the longer side of the display so the result does not depend on orientation.
            int maxLen = dm.heightPixels;
            if (maxLen < dm.widthPixels) {
                maxLen = dm.widthPixels;
            }

            if (maxLen <= 800) {
                maxCacheSize = 30;
            } else {
                // Adds one slot per 50 pixels above 800. A 1280-pixel side gives 30 + 480/50 =
                // 39.6, rounded to 40; a 1920-pixel side gives 52.4, rounded to 52.
                maxCacheSize = Math.round(30 + (maxLen - 800) / 50f);
            }
        } catch (Throwable e) {
        }

        synchronized (threadLock) {
            // Starts a loader only when none is alive, so repeated calls reuse the running thread.
            if (loadThread == null || !loadThread.isAlive()) {
                loadThread = new AvatarLoader();
                loadThread.setName("LoadAvatarThread");
                loadThread.setPriority(Thread.MIN_PRIORITY);
                loadThread.start();
            }
        }
    }

    /**
     * On a miss the source's drawable is fetched, the least recently used entry is dropped if the
     * cache is already full, and the result is stored. A null drawable evicts nothing and is not
     * cached. Example: with maxCacheSize 30 and 30 entries, a new key removes the head of
     * cacheOrder and the cache stays at 30.
     */
    public static synchronized BitmapDrawable loadAvatar(String cacheKey, DrawableSource ds) {
        BitmapDrawable roundedDrawable = getCachedDrawable(cacheKey);
        if (roundedDrawable == null && ds != null) {
            roundedDrawable = ds.getDrawable();
            synchronized (cachedDrawables) {
            synchronized (cacheOrder) {
                if (roundedDrawable != null && cacheOrder.size() >= maxCacheSize) {
                    String lastKey = (String) cacheOrder.remove(0);
                    cachedDrawables.remove(lastKey);
                    if (Loger.isD()) {
                        Loger.i("AvatarCache",
                                (new StringBuilder()).append("Cache bigger than 20, remove ")
                                        .append(lastKey).toString());
                    }
                }
            }
            }
            cacheDrawable(cacheKey, roundedDrawable);
        }
        return roundedDrawable;
    }

    /**
     * Returns the cached drawable, or null without loading. On a miss the source is remembered,
     * replacing any earlier source for the same key, and the key is queued for the loader thread.
     */
    public static BitmapDrawable requestAvatar(String cacheKey, DrawableSource ds) {
        BitmapDrawable roundedDrawable = getCachedDrawable(cacheKey);
        if (roundedDrawable == null && ds != null) {
            synchronized (pendingAvatars) {
                pendingAvatars.put(cacheKey, ds);
            }
            enqueueLoad(cacheKey);
        }
        return roundedDrawable;
    }

    /**
     * A hit moves the key to the tail of cacheOrder, marking it most recently used. A miss leaves
     * the order untouched.
     */
    private static BitmapDrawable getCachedDrawable(String cacheKey) {
        BitmapDrawable roundedDrawable = null;
        synchronized (cachedDrawables) {
            if (cachedDrawables.containsKey(cacheKey)) {
                roundedDrawable = (BitmapDrawable) cachedDrawables.get(cacheKey);
                synchronized (cacheOrder) {
                    cacheOrder.remove(cacheKey);
                    cacheOrder.add(cacheKey);
                }
            }
        }
        return roundedDrawable;
    }

    /**
     * A key already queued is not added twice. When the queue already holds maxCacheSize keys, one
     * is removed through remove() to make room.
     */
    private static void enqueueLoad(String cacheKey) {
        synchronized (pendingQueue) {
            if (!pendingQueue.contains(cacheKey)) {
                if (pendingQueue.size() >= maxCacheSize) {
                    if (Loger.isD()) {
                        Loger.i("AvatarCache", "Stack bigger then 20");
                    }
                    pendingQueue.remove();
                }
                pendingQueue.add(cacheKey);
            }
        }
    }

    /**
     * A null key or drawable is ignored. Re-adding an existing key replaces its drawable and moves
     * it to the most recently used end without changing the size.
     */
    public static void cacheDrawable(String cacheKey, BitmapDrawable roundedDrawable) {
        if (cacheKey != null && roundedDrawable != null) {
            synchronized (cachedDrawables) {
                synchronized (cacheOrder) {
                    cacheOrder.remove(cacheKey);
                    cacheOrder.add(cacheKey);
                    cachedDrawables.put(cacheKey, roundedDrawable);
                }
            }
        }
    }

    /**
     * Returns true only if the key was in cacheOrder. The two collections are locked one after the
     * other, not together.
     */
    public static boolean evictAvatar(String cacheKey) {
        boolean result = false;
        if (cacheKey != null) {
            synchronized (cacheOrder) {
                result = cacheOrder.remove(cacheKey);
            }
            synchronized (cachedDrawables) {
                cachedDrawables.remove(cacheKey);
            }
        }
        return result;
    }

    /** Drops every cached avatar, e.g. after the theme changed. */
    public static void clearCache() {
        // Only the cache is emptied. pendingQueue and pendingAvatars keep their entries, so queued
        // loads still run.
        synchronized (cachedDrawables) {
            synchronized (cacheOrder) {
                cacheOrder.clear();
                cachedDrawables.clear();
            }
        }
    }

    public static void trimCache() {
        synchronized (cachedDrawables) {
            synchronized (cacheOrder) {
                // Removes from the least recently used end until the size fits. For example, 45
                // entries with maxCacheSize 40 lose their five oldest.
                while (cacheOrder.size() > maxCacheSize) {
                    String lastKey = (String) cacheOrder.remove(0);
                    cachedDrawables.remove(lastKey);
                }
            }
        }
    }

    /**
     * Load contact avatar in the background.
     * 
     */
    private static class AvatarLoader extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                DrawableSource ds;

                do {
                    String processingKey = null;
                    String loadedKey = null;
                    do {
                        // Repeats until the queue hands back a non-null key.
                        processingKey = (String) pendingQueue.take();
                    } while (processingKey == null);
                    // A key that was cached in the meantime, for example by loadAvatar, is skipped
                    // without loading.
                    if (cachedDrawables.containsKey(processingKey)) {
                        if (Loger.isD()) {
                            Loger.i("AvatarCache",
                                    (new StringBuilder()).append("Avatar had been cached, ")
                                            .append(processingKey).toString());
                        }
                        continue;
                    }
                    synchronized (pendingAvatars) {
                        ds = (DrawableSource) pendingAvatars.remove(processingKey);
                    }
                    // A missing source means this loader already took the key's source after it
                    // was queued, so there is nothing to load.
                    if (ds == null) {
                        continue;
                    }

                    BitmapDrawable loadedDrawable = ds.getDrawable();
                    // A failed load is not cached, so a later requestAvatar for the same key
                    // queues it again.
                    if (loadedDrawable == null) {
                        continue;
                    }
                    // Marks the key most recently used. With trimming on, once the size passes
                    // maxCacheSize, the head of the order is picked for eviction. The drawable map
                    // is updated afterwards under its own lock.
                    synchronized (cacheOrder) {
                        cacheOrder.remove(processingKey);
                        cacheOrder.add(processingKey);
                        if (trimEnabled && cacheOrder.size() > maxCacheSize) {
                            loadedKey = (String) cacheOrder.remove(0);
                        }
                    }
                    synchronized (cachedDrawables) {
                        if (trimEnabled && loadedKey != null) {
                            cachedDrawables.remove(loadedKey);
                        }
                        cachedDrawables.put(processingKey, loadedDrawable);
                    }
                    // Called only after the drawable is stored, so a cache lookup made from
                    // refresh() finds it.
                    ds.refresh();
                } while (true);

            } catch (Throwable e) {
                // Any throwable ends this thread. A new loader with the same name and priority
                // replaces it, so queued keys keep being served.
                Loger.e("", "", e);
                synchronized (threadLock) {
                    loadThread = new AvatarLoader();
                    loadThread.setName("LoadAvatarThread");
                    loadThread.setPriority(Thread.MIN_PRIORITY);
                    loadThread.start();
                }
            }
        }

    }

}
