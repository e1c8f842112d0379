/*
 * Keeps one process-wide instance, built on the first getInstance(Context) call, that owns the
 * application context plus an icon cache and a launcher model both created from it.
 */
package com.welrovan.smart.android;

import android.content.Context;

/**
 * The launcher's process-wide state: the application context, the icon cache and the model.
 */
public class LauncherAppState {
    private static LauncherAppState INSTANCE;

    private final Context mContext;
    private final IconCache mIconCache;
    private final LauncherModel mModel;

    private LauncherAppState(Context context) {
        // Prefers the application context so the singleton never holds an Activity; falls back to
        // the given context when that returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIconCache = new IconCache(mContext);
        mModel = new LauncherModel(mContext);
    }

    public static synchronized LauncherAppState getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState(context);
        }
        return INSTANCE;
    }

    /**
     * Returns null until getInstance(Context) has run once, as LauncherApplication.onCreate does.
     */
    public static LauncherAppState getInstance() {
        return INSTANCE;
    }

    public static String getSharedPreferencesKey() {
        return "com.welrovan.smart.android.prefs";
    }

    public Context getContext() {
        return mContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModel getModel() {
        return mModel;
    }
}
