/*
 * Handles wallpaper-change broadcasts. It always sets Launcher.mIsWallpaperChanged, then for a
 * static wallpaper asks BlurImageTask to fetch the new image when permissions allow. Any Throwable
 * is logged, and System.gc() is requested whatever the outcome.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welrovan.smart.android.core.blur.BlurImageTask;

public class WallpaperChangedReceiver extends BroadcastReceiver {
    /**
     * Time in milliseconds of the last accepted broadcast, shared by all receiver instances. It
     * starts at 0, so the first broadcast is never throttled.
     */
    private static long time;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Set before any check, so live-wallpaper and throttled broadcasts also raise the
            // flag.
            Launcher.mIsWallpaperChanged = true;
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
            if (wallpaperInfo != null && wallpaperInfo.getPackageName() != null) {
                // live wallpaper: nothing to fetch
            } else if (System.currentTimeMillis() - time < 5000) {
                // throttled: last update was less than 5 seconds ago
            } else {
                time = System.currentTimeMillis();
                // Below API 23 the fetch always runs. From API 23 up to, but not including, API 33
                // it needs READ_EXTERNAL_STORAGE, and on API 33 and later it never runs. The
                // timestamp above is updated even when this check skips the fetch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    BlurImageTask.fetchAndUpdateWallpaper(context);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }
}
