package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.dytheme.utils.ProUtils;

/** Looks at theme packs installed as their own apps. */
public final class LocalThemeManager {
    /** Drawable names a theme package may use for its preview, in order of preference. */
    private static final String[] THUMB_NAMES = {"theme_thumb", "thumb", "preview"};

    private LocalThemeManager() {
    }

    /** True when the installed package carries a readable theme.json in its assets. */
    public static boolean isPackageCMMTheme(Context context, String packageName) {
        return ProUtils.INSTANCE.isPackageCMMTheme(context, packageName);
    }

    /** The preview drawable of an installed theme package, else its app icon, else null. */
    public static Drawable getInstalledThumb(Activity activity, String packageName) {
        try {
            // The other package's own resources are loaded so its drawables can be looked up by
            // name.
            Resources res = activity.getPackageManager().getResourcesForApplication(packageName);
            for (String name : THUMB_NAMES) {
                // getIdentifier gives 0 when the package has no drawable of that name, and the
                // next name is then tried.
                int id = res.getIdentifier(name, "drawable", packageName);
                if (id != 0) {
                    return res.getDrawable(id, null);
                }
            }
            return activity.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }
}
