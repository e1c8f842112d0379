/*
 * Declares the theme queries used across the program: key lookups for colours and booleans that
 * take the caller's default, loaders for drawables, bitmaps and typefaces, snake-game colours, and
 * clear().
 */
package com.welrovan.smart.android.diy.theme;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.snake.GameColor;

public interface ThemeInterface {
    int getColor(String key, int defaultColor);

    /**
     * Gives the lock-screen contract, which repeats getColor and both loaders declared here.
     */
    LockInterface getLock();

    boolean getBoolean(String key, boolean defaultValue);

    Drawable loadDrawable(String drawableSrc);

    Bitmap loadBitmap(String drawableSrc);

    Drawable loadFolderBgDrawable();

    Typeface getTypeface();

    Typeface getWidgetTypeface();

    Typeface getWidgetDateTypeface();

    Bitmap loadWeather(String serviceId);

    GameColor getGameColor();

    void clear();

    boolean isLight();

    boolean hasCustomFolder();
}
