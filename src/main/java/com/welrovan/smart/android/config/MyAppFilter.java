/*
 * Hides the app's own components and any package listed by ProUtils, except the app's themes
 * activity, which is always shown.
 */
package com.welrovan.smart.android.config;

import android.content.ComponentName;

import com.welrovan.smart.android.AppFilter;
import com.welrovan.smart.android.dytheme.utils.ProUtils;

public class MyAppFilter extends AppFilter {

    @Override
    public boolean shouldShowApp(ComponentName app) {
        // Checked first, so it wins even if ProUtils lists the app's own package.
        if (app.getPackageName().equals("com.welrovan.smart.android") && app.getClassName().contains("ThemesActivity")) {
            return true;
        }
        return !app.getPackageName().equals("com.welrovan.smart.android") && !ProUtils.INSTANCE.getPackages().contains(app.getPackageName());
    }
}
