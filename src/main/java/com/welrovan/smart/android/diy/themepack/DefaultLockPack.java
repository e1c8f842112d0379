/*
 * Fallback lock-screen theme that supplies no assets. Each lookup returns null, the caller's
 * default color, or the system default typeface, so callers fall back to stock resources.
 * setImageDrawable ignores the avatar string and always shows the default image resource.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.theme.LockInterface;

public class DefaultLockPack implements LockInterface {
  public DefaultLockPack(){}
  @Override
  public void setImageDrawable(ImageView imageAvatar, String avatar , int imgDefault) {
    imageAvatar.setImageResource(imgDefault);
  }

  @Override
  public Typeface getTimeTypeface() {
    return Typeface.DEFAULT;
  }

  @Override
  public Bitmap loadBitmap(String value) {
    return null;
  }

  @Override
  public Drawable loadDrawable(String value) {
    return null;
  }

  @Override
  public int getColor(String value, int defaultColor) {
    return defaultColor;
  }

  @Override
  public Bitmap getWallpaper(Context context) {
    return null;
  }

  @Override
  public Typeface getDateTypeface() {
    return Typeface.DEFAULT;
  }
}
