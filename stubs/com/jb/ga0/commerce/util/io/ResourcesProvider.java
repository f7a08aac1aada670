/*
 * Stand-in for the commerce SDK's ResourcesProvider (outside code): reads the app's resources
 * by name.
 */
package com.jb.ga0.commerce.util.io;

import android.content.Context;
import android.content.res.Resources;

public class ResourcesProvider {

    private static ResourcesProvider sInstance;
    private final Context mContext;

    private ResourcesProvider(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ResourcesProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourcesProvider(context);
        }
        return sInstance;
    }

    private int getId(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    /** The integer resource of that name, or 0 if there is none. */
    public int getInteger(String name) {
        int id = getId(name, "integer");
        if (id == 0) {
            return 0;
        }
        try {
            return mContext.getResources().getInteger(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /** The string resource of that name, or null if there is none. */
    public String getString(String name) {
        int id = getId(name, "string");
        if (id == 0) {
            return null;
        }
        try {
            return mContext.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
