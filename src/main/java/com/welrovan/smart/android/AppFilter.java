package com.welrovan.smart.android;

import android.content.ComponentName;

/** Decides which apps the launcher lists; the default shows every app. */
public class AppFilter {
    /**
     * Returns true for every component, so nothing is filtered out.
     */
    public boolean shouldShowApp(ComponentName app) {
        return true;
    }
}
