/*
 * Gives callers themed icon bitmaps at a fixed pixel size by passing each request to the current
 * theme of a shared ThemeFactory. The constructor converts the requested size from dp to pixels
 * and sizes IconNormalizer to match; getThemedIcon waits for the factory's first load before
 * asking the theme.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.utils.IconNormalizer;

public class ThemedIconProvider {

    private static final String TAG = "ThemedIconProvider";

    private final ThemeFactory mFactory;

    private int iconSize = 0;

    public void destroy(){
        mFactory.destroy();
    }

    public ThemedIconProvider(Context context, int iconSize) {
        mFactory = ThemeFactory.get(context);
        // Scales dp to pixels by screen density, e.g. 48 at density 2.0 becomes 96; the cast
        // truncates any fraction.
        iconSize = (int) (context.getResources().getDisplayMetrics().density * iconSize);
        this.iconSize = iconSize;
        IconNormalizer.initNormalizer(context, this.iconSize);

    }

    public Bitmap getThemedIcon(ComponentName componentName, Drawable defaultDrawable) {
        // Blocks on the factory's initial load so getTheme returns a loaded pack.
        mFactory.ensureInitialLoadComplete();
        return mFactory.getTheme().getThemedIcon(componentName, defaultDrawable, iconSize);
    }

    public void updateIconSize(int iconSize) {
        // Stores the value as given, without density scaling, and resizes the normalizer only when
        // the size actually changes.
        if (this.iconSize != iconSize) {
            this.iconSize = iconSize;
            IconNormalizer.updateSize(iconSize);
        }
    }
}
