/*
 * Declares what lock-screen code can ask of a theme: date and time typefaces, colours looked up by
 * key with a fallback, images loaded from source strings, and a wallpaper obtained with a Context.
 */
package com.welrovan.smart.android.diy.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface LockInterface {
    Typeface getDateTypeface();

    Typeface getTimeTypeface();

    int getColor(String key, int defaultColor);

    Drawable loadDrawable(String drawableSrc);

    Bitmap loadBitmap(String drawableSrc);

    Bitmap getWallpaper(Context context);

    void setImageDrawable(ImageView iv, String src, int defaultId);
}
