package com.nordelor.coolsms.ui;

import android.content.Context;

import com.nordelor.coolsms.media.Model;

import java.lang.reflect.Constructor;

/**
 * Creates the presenter named by its simple class name (a BasePresenter in this package with a
 * (Context, Resettable, Model) constructor), for example "MmsThumbnailPresenter".
 */
public class MediaPresenterFactory {

    public static BasePresenter getPresenter(String className, Context context, Resettable view, Model model) {
        try {
            Class<?> c = Class.forName(MediaPresenterFactory.class.getPackage().getName() + "." + className);
            Constructor<?> ctor = c.getConstructor(Context.class, Resettable.class, Model.class);
            return (BasePresenter) ctor.newInstance(context, view, model);
        } catch (Exception e) {
            throw new IllegalArgumentException("no presenter " + className, e);
        }
    }

    public static BasePresenter create(String className, Context context, Resettable view, Model model) {
        return getPresenter(className, context, view, model);
    }
}
