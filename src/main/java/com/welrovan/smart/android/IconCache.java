/*
 * Caches app icons by ComponentName. On a miss it asks the PackageManager for the activity icon,
 * falling back to the system default icon for an unknown component, and passes it through the
 * theme provider before storing it. Shortcuts that name their own icon resource bypass the cache
 * and are rendered on each call. All three methods are synchronized on the instance, so lookups
 * and flush never interleave.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.diy.themepack.ThemedIconProvider;

import java.util.HashMap;

/**
 * Icons of the launcher's shortcuts, made once and kept until the icon pack changes (flush).
 */
public class IconCache {
    private final Context mContext;
    private final HashMap<ComponentName, Bitmap> mCache = new HashMap<>();
    // diy: app icons are drawn by the applied theme pack (48 dp); the provider keeps its factory
    private final ThemedIconProvider mThemedIconProvider;

    public IconCache(Context context) {
        mContext = context;
        mThemedIconProvider = new ThemedIconProvider(context, 48);
    }

    public synchronized Bitmap getIcon(ShortcutInfo info) {
        if (info.iconResource != 0) {
            // Resource icons are rebuilt on every call and never stored.
            return Utilities.createIconBitmap(ContextCompat.getDrawable(mContext, info.iconResource), mContext);
        }
        return getIcon(info.getTargetComponent());
    }

    public synchronized Bitmap getIcon(ComponentName component) {
        Bitmap icon = mCache.get(component);
        if (icon == null) {
            PackageManager pm = mContext.getPackageManager();
            Drawable drawable;
            try {
                drawable = pm.getActivityIcon(component);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown component still gets its default icon cached, so it keeps showing
                // until flush even if the app is later installed.
                drawable = pm.getDefaultActivityIcon();
            }
            // The themed result is what gets cached, so after the pack changes flush must be
            // called or icons from the old theme stay.
            icon = mThemedIconProvider.getThemedIcon(component, drawable);
            mCache.put(component, icon);
        }
        return icon;
    }

    public synchronized void flush() {
        mCache.clear();
    }
}
