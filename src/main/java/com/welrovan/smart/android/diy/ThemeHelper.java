/*
 * Static entry points to the ThemeFactory for a context, plus a reset that reapplies the icon pack
 * and then calls BlurImageTask to fetch and update the wallpaper.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.core.blur.BlurImageTask;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;

public class ThemeHelper {

    public static ThemeFactory get() {
        return ThemeFactory.get(LauncherAppState.getInstance().getContext());
    }

    public static ThemeFactory get(Context context) {
        return ThemeFactory.get(context);
    }

    public static void resetToDefault(Context context) {
        CustomIconUtils.applyIconPack(context, () -> BlurImageTask.Companion.fetchAndUpdateWallpaper(context));
    }

    /**
     * The returned factory is discarded; only the ThemeFactory lookup for the application context
     * happens here.
     */
    public static void init(Context applicationContext) {
        get(applicationContext);
    }
}
