/*
 * Root layout of the wallpaper picker. It passes the bottom system-window inset to
 * WallpapersActivity as the wallpaper strip's Y offset, then applies the default inset handling.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WallpaperRootView extends RelativeLayout {
    private final WallpapersActivity mWallPicker;

    public WallpaperRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast means this view must be inflated with a WallpapersActivity as its context; any
        // other context throws ClassCastException.
        mWallPicker = (WallpapersActivity) context;
    }

    public WallpaperRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWallPicker = (WallpapersActivity) context;
    }

    protected boolean fitSystemWindows(Rect insets) {
        mWallPicker.setWallpaperStripYOffset(insets.bottom);
        return super.fitSystemWindows(insets);
    }
}
