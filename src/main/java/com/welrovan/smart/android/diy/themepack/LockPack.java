/*
 * Holds one lock-screen theme: three maps from lock-screen keys to drawable names, bitmap names
 * and colors, plus time and date typefaces and a lazily loaded wallpaper. A new instance is passed
 * to the helper's loadLockPack to be filled. Each lookup translates a key through its map and asks
 * the BaseThemeHelper to load the named resource. An absent key or a failed load gives null or the
 * caller's default. reloadLockPack keeps one shared instance and frees the old one's wallpaper
 * before replacing it, while getLockPackFactory builds an unshared one.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.theme.LockInterface;

import java.util.HashMap;
import java.util.Map;

public class LockPack implements LockInterface {
    /**
     * Shared instance that only reloadLockPack replaces; getLockPackFactory leaves it alone.
     */
    private static LockPack lockPack;

    /**
     * The typefaces and maps are package-private so code in this package can fill them during
     * loadLockPack. They stay null or empty if that load fails.
     */
    Typeface mTimeTypeface, mDateTypeface;
    private Bitmap mWallpaper = null;
    final Map<String, String> mIconsMap = new HashMap<>();
    final Map<String, String> mDrawableMaps = new HashMap<>();
    final Map<String, Integer> mColorsMap = new HashMap<>();

    private final BaseThemeHelper themeHelper;

    static LockPack reloadLockPack(BaseThemeHelper themeHelper){
        if(lockPack!=null){
            lockPack.reset();
        }
        lockPack = new LockPack(themeHelper);
        return lockPack;
    }

    public static LockPack getLockPackFactory(BaseThemeHelper themeHelper) {
        return new LockPack(themeHelper);
    }

    private LockPack(BaseThemeHelper themeHelper) {
        this.themeHelper = themeHelper;
        reset();
        // Any exception from loadLockPack is swallowed, so an empty or partly filled pack is still
        // returned.
        try{
            themeHelper.loadLockPack(this);
        }catch (Exception ignored){ }
    }

    private void reset() {
        try {
            mDrawableMaps.clear();
            mIconsMap.clear();
            mColorsMap.clear();
            mTimeTypeface = null;
            mDateTypeface = null;
            // Recycling releases the old bitmap's pixel memory. The isRecycled check keeps a
            // bitmap from being recycled twice.
            if (mWallpaper != null && !mWallpaper.isRecycled()) {
                mWallpaper.recycle();
            }
            mWallpaper = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public Typeface getTimeTypeface() {
        return mTimeTypeface;
    }

    @Override
    public Typeface getDateTypeface() {
        return mDateTypeface;
    }

    @Override
    public Bitmap loadBitmap(String key) {
        try {
            if (mIconsMap.containsKey(key))
                return themeHelper.getBitmap(mIconsMap.get(key));
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void setImageDrawable(ImageView im, String key, int resId) {
        // The drawable is resolved on the IO thread, and the ImageView is touched only on the main
        // thread. resId is shown when the key has no mapping or the helper returns null.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Drawable drawable = loadDrawable(key);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (drawable != null) im.setImageDrawable(drawable);
                else im.setImageResource(resId);
            });
        });
    }

    @Override
    public Bitmap getWallpaper(Context con) {
        // Loads on the first call and again after the cached bitmap was recycled; the Context
        // argument is not used. With a helper whose getWallpaper returns null, the load is retried
        // on every call.
        if(mWallpaper==null || mWallpaper.isRecycled())
            mWallpaper = themeHelper.getWallpaper("single_wallpaper");
        return mWallpaper;
    }

    @Override
    public int getColor(String forKey, int defaultColor) {
        if (mColorsMap.containsKey(forKey)) {
            try {
                // A key mapped to null fails when its value is unboxed. That exception is caught,
                // so defaultColor is returned.
                return mColorsMap.get(forKey);
            } catch (Exception ignored) {
            }
        }
        return defaultColor;
    }

    @Override
    public Drawable loadDrawable(String key) {
        if (mDrawableMaps.containsKey(key))
            return themeHelper.getDrawable(mDrawableMaps.get(key));
        return null;
    }

}
