/*
 * Holds the theme state read from an icon pack: maps from tags to colors, flags, drawable and
 * bitmap names and component strings, plus a helper that turns those names into resources, the
 * typefaces, a lock pack and game colors. defaultReset and reloadIconPack rebuild all of it under
 * the object's lock in the same order: clear old values, pick a helper, let the helper parse into
 * this object, then derive the lock pack, game colors and typefaces and mark the pack loaded.
 * Lookup methods read a tag from a map and hand the stored name to the helper, falling back to
 * null or a caller default when the tag or helper is absent.
 */
package com.welrovan.smart.android.diy.themepack;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snake.GameColor;
import com.welrovan.smart.android.utils.TypefaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemePack implements ThemeInterface {

    private final Context mContext;
    String font, fontW, fontWDate;
    /**
     * Both component-keyed maps are cleared on every reload so entries from a previous pack cannot
     * survive into the next.
     */
    final Map<ComponentName, String> packComponents = new HashMap<>(), packCalendars = new HashMap<>();
    /**
     * Values here are resource names, not resources; lookups go tag, then stored name, then
     * themeHelper, which resolves the name.
     */
    final Map<String, String> mBitmapMap = new HashMap<>(), mDrawablesMap = new HashMap<>();
    final Map<String, Integer> mColors = new HashMap<>();
    final Map<String, Boolean> mBooleanMaps = new HashMap<>();
    private Drawable folderDrawable;
    private BaseThemeHelper themeHelper;
    private LockPack lockPack;
    private Typeface typefaceLable, typefaceWidget, typefaceWidgetDate;
    private GameColor gameColor = new GameColor();
    String wallpaperName;
    final List<String> baseIds = new ArrayList<>();
    Drawable mask = null, shade = null;
    Float scale = 1f, offsetX, offsetY;
    {
        // offsetX and offsetY have no initializer in their declaration, so without this block the
        // boxed Floats would start as null instead of 0 until the first reset.
        offsetY = offsetX = 0f;
    }
    public boolean isLight = true;
    public boolean hasCustomDrawable = true;
    public static String ACTION_THEME_CHANGED = "com.welrovan.smart.android.action.THEME_UPDATED";
    public static String ACTION_WIDGET_UPDATE = "com.welrovan.smart.android.action.ACTION_WIDGET_UPDATE";
    /**
     * Passed to the helper's getThemedIcon so it can tell the built-in theme from an external
     * pack.
     */
    private boolean isDefaultTheme = true;
    private boolean loaded = false;

    public ThemePack(Context context) {
        mContext = context;
        // Typefaces start at the platform default; the date typeface stays null so
        // getWidgetDateTypeface can load its fallback on first use.
        typefaceLable = Typeface.DEFAULT;
        typefaceWidget = Typeface.DEFAULT;
        typefaceWidgetDate = null;
    }

    /**
     * Returns the helper's two-int result for the pack's user_folder_bg name, or {0, 0} when the
     * pack defines no such tag.
     */
    public int[] userFolderDrawable() {
        if (mDrawablesMap.containsKey("user_folder_bg")) {
            return themeHelper.getUserFolderDrawable(mDrawablesMap.get("user_folder_bg"));
        }
        return new int[]{0, 0};
    }

    public Context getContext() {
        return mContext;
    }

    public BaseThemeHelper getThemeHelper() {
        return themeHelper;
    }

    synchronized ThemePack defaultReset() {
        themeHelper = new PackageThemeHelper(mContext, mContext.getPackageName());
        isDefaultTheme = true;
        resetValues();
        // Parsing runs after resetValues so it fills empty maps; the lock pack, game colors and
        // typefaces are read only after it because they depend on what it stored.
        themeHelper.parseIconPack(this);
        lockPack = LockPack.reloadLockPack(themeHelper);
        loadGameColors();
        // The font fields are null after resetValues, so a typeface is replaced only when the
        // parse left a font name; otherwise the default set in resetValues stays.
        if (font != null) typefaceLable = themeHelper.getTypeface(font);
        if (fontW != null) typefaceWidget = themeHelper.getTypeface(fontW);
        if (fontWDate != null) typefaceWidgetDate = themeHelper.getTypeface(fontWDate);
        loaded = true;
        return this;
    }

    synchronized ThemePack reloadIconPack(String pkg, String packageName) {
        // loaded goes false first, so shouldLoad reports true for the whole rebuild; the method
        // shares the object lock with defaultReset, so the two never interleave.
        loaded = false;
        resetValues();
        themeHelper = BaseThemeHelper.getThemeHelperInstance(mContext, pkg, packageName);
        // The pack counts as the default theme only when the helper's iconPack equals this fixed
        // package name.
        isDefaultTheme = themeHelper.iconPack.equals("com.welrovan.smart.android");
        themeHelper.parseIconPack(this);
        lockPack = LockPack.reloadLockPack(themeHelper);
        loadGameColors();
        if (font != null) typefaceLable = themeHelper.getTypeface(font);
        if (fontW != null) typefaceWidget = themeHelper.getTypeface(fontW);
        if (fontWDate != null) typefaceWidgetDate = themeHelper.getTypeface(fontWDate);
        loaded = true;
        return this;

    }

    protected Bitmap getThemedIcon(ComponentName componentName, Drawable defaultDrawable, int iconSize) {
        // Before any pack is loaded, the unthemed default drawable is simply turned into a bitmap.
        if (themeHelper == null) {
            return Utilities.createIconBitmap(defaultDrawable, mContext);
        }
        return themeHelper.getThemedIcon(this, componentName, defaultDrawable, iconSize, isDefaultTheme);
    }

    /**
     * Resets the parsed state, including mColors, mBooleanMaps, mDrawablesMap and mBitmapMap,
     * so no keys from an earlier pack remain.
     */
    private void resetValues() {
        // A fresh GameColor is needed because loadGameColors uses the current fields as fallbacks;
        // reusing the old object would carry the previous pack's colors over.
        gameColor = new GameColor();
        packComponents.clear();
        packCalendars.clear();
        mColors.clear();
        mBooleanMaps.clear();
        mDrawablesMap.clear();
        mBitmapMap.clear();
        scale = 1f;
        shade = mask = null;
        baseIds.clear();
        font = fontW = fontWDate = null;
        typefaceLable = typefaceWidget = Typeface.DEFAULT;
        typefaceWidgetDate = null;
        offsetX = offsetY = 0f;
        // wallpaperName goes back to this default name, which getWallpaper hands to the helper
        // unless the parse sets another.
        wallpaperName = "single_wallpaper";
    }

    @Override
    public int getColor(String tag, int def) {
        // A missing tag yields the default, e.g. getColor("x", 5) with no "x" entry returns 5.
        return mColors.containsKey(tag) ? mColors.get(tag) : def;
    }

    @Override
    public boolean getBoolean(String tag, boolean def) {
        return mBooleanMaps.containsKey(tag) ? mBooleanMaps.get(tag) : def;
    }

    public Drawable getFolderDrawable() {
        return folderDrawable;
    }

    /**
     * Only a GradientDrawable is accepted, either directly or as layer 0 of a LayerDrawable; any
     * other result, including null, sets hasCustomDrawable to false and leaves folderDrawable as
     * it was.
     */
    public void loadFolderDrawable() {
        Drawable normalDrawable = null;
        // A DyThemeHelper resolves the user folder name through its own method; every other helper
        // goes through the ordinary tag lookup.
        if (themeHelper instanceof DyThemeHelper) {
            String tag = mDrawablesMap.get("user_folder_bg");
            if (tag != null)
                normalDrawable =  ((DyThemeHelper) themeHelper).drawableUserFolder(tag);
        } else normalDrawable = loadDrawable("user_folder_bg");
        if (normalDrawable instanceof GradientDrawable) {
            hasCustomDrawable = true;
            folderDrawable = normalDrawable;
        } else if (normalDrawable instanceof LayerDrawable) {
            Drawable firstLayer = ((LayerDrawable) normalDrawable).getDrawable(0);
            if (firstLayer instanceof GradientDrawable) {
                hasCustomDrawable = true;
                folderDrawable = firstLayer;
            } else hasCustomDrawable = false;
        } else hasCustomDrawable = false;
    }

    @Override
    public boolean hasCustomFolder() {
        return hasCustomDrawable;
    }

    public Drawable loadBoosterBg(int iconSize) {
        return loadDrawable("booster_bg");
    }

    @Override
    public Drawable loadFolderBgDrawable() {
        // Returns null when no helper is set or the pack has no folder_bg tag.
        Drawable result = null;
        if (themeHelper == null) return null;
        if (mDrawablesMap.containsKey("folder_bg")) {
            result = themeHelper.getFolderDrawable(mDrawablesMap.get("folder_bg"));
        }
        return result;
    }

    @Override
    public Drawable loadDrawable(String tag) {
        Drawable result = null;
        if (themeHelper == null) return null;
        if (mDrawablesMap.containsKey(tag)) {
            result = themeHelper.getDrawable(mDrawablesMap.get(tag));
        }
        return result;
    }

    public Drawable getDrawable(String name) {
        return themeHelper.getDrawable(name);
    }

    @Override
    public GameColor getGameColor() {
        return gameColor;
    }

    @Override
    public Bitmap loadWeather(String rs) {
        if (themeHelper == null) return null;
        return themeHelper.getBitmap(rs);
    }

    @Override
    public LockPack getLock() {
        return lockPack;
    }

    @Override
    public boolean isLight() {
        return isLight;
    }

    @Override
    public void clear() {
        mBooleanMaps.clear();
        mColors.clear();
        mDrawablesMap.clear();
        packComponents.clear();
        mBitmapMap.clear();
        wallpaperName = null;
        mask = null;
        themeHelper = null;
    }

    public List<Bitmap> getWidgetLayer() {
        // A SystemThemeHelper gets two bitmaps by fixed resource names straight from the helper;
        // other helpers get three via the bitmap tag map, where a missing tag leaves a null entry.
        // Any exception gives an empty list.
        try {
            if (themeHelper instanceof SystemThemeHelper) {
                return Arrays.asList(
                        themeHelper.getBitmap("clock_widget_layer_middle"),
                        themeHelper.getBitmap("clock_widget_layer_top")
                );
            } else {
                return Arrays.asList(
                        loadBitmap("bottom_layer"),
                        loadBitmap("middle_layer"),
                        loadBitmap("top_layer")
                );
            }
        } catch (Exception ignore) {
            return Collections.emptyList();
        }
    }

    @Override
    public Bitmap loadBitmap(String tag) {
        Bitmap result = null;
        // Exceptions from the helper, including a null themeHelper, are swallowed, so a failed
        // lookup looks the same as a missing tag and returns null.
        try {
            if (mBitmapMap.containsKey(tag)) {
                result = themeHelper.getBitmap(mBitmapMap.get(tag));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public Drawable getAllAppsIcon() {
        if (themeHelper == null) return null;
        return themeHelper.getAllAppsIcon(this);
    }

    @Override
    public Typeface getTypeface() {
        return typefaceLable;
    }

    private void loadGameColors() {
        // Each game color keeps the GameColor default unless the pack supplied the matching game_
        // tag, which is why this runs after resetValues and the parse.
        gameColor.colorbgGame = getColor("game_colorbgGame", gameColor.colorbgGame);
        gameColor.colorApple = getColor("game_colorApple", gameColor.colorApple);
        gameColor.colorBorder1 = getColor("game_colorBorder1", gameColor.colorBorder1);
        gameColor.colorBorder2 = getColor("game_colorBorder2", gameColor.colorBorder2);
        gameColor.colorBooster = getColor("game_colorBooster", gameColor.colorBooster);
        gameColor.colorSnakeShield1 = getColor("game_colorSnakeShield1", gameColor.colorSnakeShield1);
        gameColor.colorSnakeShield2 = getColor("game_colorSnakeShield2", gameColor.colorSnakeShield2);
        gameColor.colorSnake1 = getColor("game_colorSnake1", gameColor.colorSnake1);
        gameColor.colorSnake2 = getColor("game_colorSnake2", gameColor.colorSnake2);
        gameColor.colorController = getColor("game_colorController", gameColor.colorController);

        gameColor.colorStatusBar = getColor("game_colorStatusBar", gameColor.colorStatusBar);
        gameColor.snakeFace = loadBitmap("game_snakeFace");
        gameColor.snakeFaceShild = loadBitmap("game_snakeFaceShild");
    }

    @Override
    public Typeface getWidgetTypeface() {
        return typefaceWidget;
    }

    @Override
    public Typeface getWidgetDateTypeface() {
        // When the pack set no date font, a bundled font is loaded once and cached in the field
        // for later calls.
        if (typefaceWidgetDate == null) {
            typefaceWidgetDate = TypefaceHelper.get(mContext, "font/helveticanue.ttf");

        }
        return typefaceWidgetDate;
    }

    public Bitmap getWallpaper() {
        if (themeHelper == null) return null;
        return themeHelper.getWallpaper(wallpaperName);
    }

    public Bitmap getWallpaperForLockScreen() {
        // Falls back to the device wallpaper when there is no helper or the helper returns no
        // bitmap for wallpaperName.
        Bitmap result = getWallpaper();
        if (result != null) {
            return result;
        }
        return getSystemWallpaper(mContext);
    }

    public static Bitmap getSystemWallpaper(Context ctx) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(ctx);
            // On API 33 and up, or on API 23 and up without storage permission,
            // WallpaperManager.getDrawable is not called; ImageUtils is tried first, then the
            // built-in wallpaper. Any exception returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                Bitmap bitmap = ImageUtils.getWallpaperBitmap(ctx);
                if (bitmap != null) return bitmap;
                Drawable drawable = wallpaperManager.getBuiltInDrawable();
                if (drawable == null) {
                    return null;
                }
                return Tool.drawableToBitmap(drawable);
            } else {
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                if (wallpaperDrawable == null) {
                    return null;
                }
                return Tool.drawableToBitmap(wallpaperDrawable);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean shouldLoad() {
        // A reload is due before the first load completes, while one is running, or after clear
        // dropped the helper.
        return !loaded || themeHelper == null;
    }
}
