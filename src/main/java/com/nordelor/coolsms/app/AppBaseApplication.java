package com.nordelor.coolsms.app;

import android.app.Application;
import android.content.Context;

/**
 * Base of the application class. It keeps the running instance, so that helpers without a
 * Context can reach the application, and builds the AppComponent that activities inject from.
 */
public class AppBaseApplication extends Application {

    private static AppBaseApplication sInstance;

    private AppComponent appComponent;

    public AppBaseApplication() {
        sInstance = this;
    }

    /** The running application, or null before it is created. */
    public static AppBaseApplication getInstance() {
        return sInstance;
    }

    public static AppBaseApplication get(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof AppBaseApplication) {
            return (AppBaseApplication) app;
        }
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        getAppComponent();
    }

    public AppComponent getAppComponent() {
        if (appComponent == null) {
            appComponent = new AppComponent(this);
        }
        return appComponent;
    }
}
