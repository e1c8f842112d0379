package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class in a
 * method signature, and android-all 35 lacks it, so WallpaperManager could not load under SDK 35.
 */
public final class WallpaperDescription {
}
