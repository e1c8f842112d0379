package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * Icons of the launcher's shortcuts, made once and kept until the icon pack changes (flush).
 */
public class IconCache {
    private final Context mContext;
    private final HashMap<ComponentName, Bitmap> mCache = new HashMap<>();

    public IconCache(Context context) {
        mContext = context;
    }

    public synchronized Bitmap getIcon(ShortcutInfo info) {
        if (info.iconResource != 0) {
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
                drawable = pm.getDefaultActivityIcon();
            }
            icon = Utilities.createIconBitmap(drawable, mContext);
            mCache.put(component, icon);
        }
        return icon;
    }

    public synchronized void flush() {
        mCache.clear();
    }
}
