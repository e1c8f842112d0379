/*
 * Shows every component outside the app's own package, and from that package only classes named
 * with ThemesActivity; no ProUtils exclusion applies.
 */
package com.welrovan.smart.android.config;

import android.content.ComponentName;

import com.welrovan.smart.android.AppFilter;

public class SearchAppFilter extends AppFilter {

    @Override
    public boolean shouldShowApp(ComponentName app) {
        return !app.getPackageName().equals("com.welrovan.smart.android") || app.getClassName().contains("ThemesActivity");
    }
}
