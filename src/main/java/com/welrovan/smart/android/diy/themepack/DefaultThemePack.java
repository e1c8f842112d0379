/*
 * Fallback ThemeInterface that supplies no theme assets. Bitmaps, drawables, the folder background
 * and weather images come back null, colors and booleans return the caller's default, every
 * typeface is Typeface.DEFAULT, and isLight reports a dark theme. One DefaultLockPack is created
 * in the constructor, and getLock returns that same instance on every call.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snake.GameColor;

public class DefaultThemePack implements ThemeInterface {

  private final DefaultLockPack defaultLockPack;
  /**
   * The context is accepted but not stored.
   */
  public DefaultThemePack(Context context){
    this.defaultLockPack = new DefaultLockPack();
  }
  @Override
  public void clear() {

  }

  @Override
  public boolean getBoolean(String id,boolean defaultBoolean) {
      return defaultBoolean;
  }
  @Override
  public Bitmap loadBitmap(String value) {
    return null;
  }

  @Override
  public Drawable loadFolderBgDrawable() {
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
  public boolean hasCustomFolder() {
    return true;
  }

  @Override
  public Typeface getWidgetTypeface() {
    return Typeface.DEFAULT;
  }

  @Override
  public Typeface getWidgetDateTypeface() {
    return Typeface.DEFAULT;
  }
  @Override
  public Bitmap loadWeather(String name) {
    return null;
  }

  @Override
  public Typeface getTypeface() {
    return Typeface.DEFAULT;
  }

  /**
   * A new GameColor is built on each call rather than shared.
   */
  @Override
  public GameColor getGameColor() {
    return new GameColor();
  }

  @Override
  public LockInterface getLock() {
    return defaultLockPack;
  }

  @Override
  public boolean isLight() {
    return false;
  }
}
