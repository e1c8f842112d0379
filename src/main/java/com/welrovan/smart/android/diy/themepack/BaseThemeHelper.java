/*
 * Reads a theme's XML descriptions and images into ThemePack and LockPack objects, and draws
 * launcher icons in that theme's style. The static factory picks a concrete helper from the source
 * string. Each subclass then supplies parsers, drawables, bitmaps and typefaces by name through
 * the abstract methods, while the parsing and drawing logic here stays shared. Loading an icon
 * pack runs config, then appfilter, then a fixed package's appfilter mapping, filling the
 * ThemePack's maps and fields. Drawing reads those values back: a mapped icon bitmap is used
 * directly, otherwise a back image, the masked icon and an overlay are layered onto a square
 * bitmap.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply resource access for one theme source; the context and source name are fixed
 * for the helper's lifetime.
 */
public abstract class BaseThemeHelper {

    /**
     * Names handed to parseXml: CONFIG for key/value theme settings, APP_FILTER for icon drawing
     * parameters. A source starting with DIY_THEME_STARTS is checked for a stored dynamic theme,
     * and SYSTEM_THEME as the source selects SystemThemeHelper.
     */
    public static final String CONFIG = "config";
    public static final String APP_FILTER = "appfilter";
    public static final String DIY_THEME_STARTS = "_";
    public static final String SYSTEM_THEME = "system_theme";
    /**
     * Name of the XML read by loadLockPack.
     */
    private static final String LOCKSCREEN = "lockscreen";
    protected final Context mContext;
    protected final String iconPack;
    /**
     * Starts false and is set to true each time the square getMaskedIcon places an icon's bounds.
     */
    private final AtomicBoolean mBoundsApplied = new AtomicBoolean(false);
    /**
     * Mask and overlay for folder icons, loaded from this app's resources on first use by
     * getOriginalBitmap and kept for later calls on the same helper.
     */
    private Drawable originalMask;
    private Drawable originalOverlay;

    /**
     * Package-private, so helpers are built inside this package, normally through
     * getThemeHelperInstance.
     */
    BaseThemeHelper(Context context, String iconPack) {
        mContext = context;
        this.iconPack = iconPack;
        mBoundsApplied.set(false);
    }

    /**
     * True when a file or directory named after the pack exists inside the app's "theme"
     * directory; only existence is checked, not content.
     */
    public static boolean hasDynamicTheme(Context context, String iconPack) {
        File dir = ThemeUtils.getAppDir(context, "theme");
        File appFile = new File(dir, iconPack);
        return appFile.exists();
    }

    /**
     * Picks the helper for a theme source; src and type must be non-null, since equals and
     * startsWith are called on them. Example: src "_mytheme" with a "theme/_mytheme" entry present
     * gives DyThemeHelper. An installed package name gives PackageThemeHelper for that package.
     * Anything else, including an "_" source with no stored theme, falls back to
     * PackageThemeHelper for this app's own package.
     */
    public static BaseThemeHelper getThemeHelperInstance(Context context, String src, String type) {
        if (src.equals(SYSTEM_THEME))
            return new SystemThemeHelper(context);
        boolean hasDy = false;
        if (type.equals("dy_theme") || src.startsWith(DIY_THEME_STARTS)) {
            hasDy = hasDynamicTheme(context, src);
        }
        if (hasDy) {
            return new DyThemeHelper(context, src, "theme");
        } else {
            // A package that is not installed cannot supply resources, so the source is replaced
            // by this app's own package name.
            boolean isFromApk = Tool.isPackageInstalled(context, src);
            if (!isFromApk) {
                src = context.getPackageName();
            }
            return new PackageThemeHelper(context, src);
        }
    }

    /**
     * Returns the parser for the named XML together with the stream behind it, or null when there
     * is none; the parser inside a non-null pair may still be null. The callers here close the
     * stream themselves after reading.
     */
    abstract public Pair<XmlPullParser, InputStream> parseXml(String name);

    abstract public Pair<XmlPullParser, InputStream> parseDrawableXml(String name);

    abstract Typeface getTypeface(String name);

    abstract public Drawable getDrawable(String name);

    abstract public int getDrawableId(String name);

    abstract Bitmap getBitmap(String name);

    abstract public Drawable getAppIconDrawable(String name);

    abstract public Bitmap getAppIconBitmap(String name);

    abstract public Bitmap getWallpaper(String name);

    /**
     * Looks up the "all_apps" key in the drawables map filled by parsePackConfig and loads it as
     * an app icon; returns null when the config has no such entry.
     */
    public Drawable getAllAppsIcon(ThemePack factory) {
        if (factory.mDrawablesMap.containsKey("all_apps")) {
            String name = factory.mDrawablesMap.get("all_apps");
            return getAppIconDrawable(name);
        }
        return null;
    }

    /**
     * Folder drawables go through getDrawable unless a subclass overrides this.
     */
    public Drawable getFolderDrawable(String name) {
        return getDrawable(name);
    }

    /**
     * Reads a shape-style drawable XML and returns {fill, stroke} colors. Only colors written as
     * "#..." are parsed; any other slot stays 0, which is also the result for a missing XML or a
     * null parser. Example: <solid color="#FF0000"/> and <stroke width="2dp" color="#00FF00"/>
     * yield {0xFFFF0000, 0xFF00FF00}.
     */
    final int[] getUserFolderDrawable(String name) {
        int[] colors = {0, 0};
        Pair<XmlPullParser, InputStream> pack = parseDrawableXml(name);
        if (pack == null)
            return colors;
        XmlPullParser parser = pack.first;
        if (parser == null)
            return colors;
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name2 = parser.getName();

                    switch (name2) {
                        case "solid":
                            // The color is taken by position, so it must be the first attribute of
                            // <solid>.
                            String value = parser.getAttributeValue(0);
                            if (value.startsWith("#"))
                                colors[0] = Color.parseColor(value);
                            break;
                        case "stroke":
                            // When the first attribute of <stroke> is not a "#" color, such as a
                            // width, the second is tried; a color in third place or later is not
                            // found.
                            value = parser.getAttributeValue(0);
                            if (!value.startsWith("#"))
                                value = parser.getAttributeValue(1);
                            if (value.startsWith("#"))
                                colors[1] = Color.parseColor(value);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // A parse error, including a bad color string, stops reading and returns whatever
            // colors were found so far.
            e.printStackTrace();
            return colors;
        }
        try {
            if (pack.second != null) {
                pack.second.close();
            }
        } catch (Exception ignored) {
        }
        return colors;
    }

    /**
     * Fills a LockPack from the lockscreen XML: fonts for time and date, plus name/value maps of
     * drawables, colors and bitmaps. Tags are collected into temporary maps and copied into the
     * factory only after the whole document is read. If parser.next() throws, the exception leaves
     * this method before the factory is touched, so it keeps its previous fonts and maps. A null
     * pair from parseXml also leaves the factory unchanged.
     */
    final void loadLockPack(LockPack factory) throws Exception {
        Pair<XmlPullParser, InputStream> pack = parseXml(LOCKSCREEN);
        if (pack == null)
            return;
        XmlPullParser parser = pack.first;
        Map<String, String> tempIconsMap = new HashMap<>();
        Map<String, Integer> tempColorsMap = new HashMap<>();
        Map<String, String> tempDrawableMaps = new HashMap<>();
        String fontDate, fontTime;
        fontDate = fontTime = null;
        // A null parser inside a non-null pair skips the loop, so the factory's maps are then
        // cleared and left empty.
        while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            // An error inside one tag, such as a missing value attribute or an unparsable color,
            // skips only that tag.
            try {
                switch (name) {
                    case "time":
                        fontTime = parser.getAttributeValue(null, "font");
                        break;
                    case "date":
                        fontDate = parser.getAttributeValue(null, "font");
                        break;
                    case "drawable":
                        tempDrawableMaps.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        break;
                    case "color":
                        String n = parser.getAttributeValue(null, "name");
                        String v = parser.getAttributeValue(null, "value");
                        // Colors that do not start with "#" are dropped, and the name stays absent
                        // from the color map.
                        if (v.startsWith("#"))
                            tempColorsMap.put(n, Color.parseColor(v));
                        break;
                    case "bitmap":
                        tempIconsMap.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        break;
                }
            } catch (Exception ignored) {
            }
        }
        if (fontTime != null) {
            factory.mTimeTypeface = getTypeface(fontTime);
        }
        if (fontDate != null) {
            // When both tags name the same font, the time typeface is reused instead of being
            // loaded again.
            if (fontDate.equals(fontTime))
                factory.mDateTypeface = factory.mTimeTypeface;
            else
                factory.mDateTypeface = getTypeface(fontDate);
        }
        // parser finished
        factory.mDrawableMaps.clear();
        factory.mColorsMap.clear();
        factory.mIconsMap.clear();
        // Together with the clears above, this replaces the factory's map contents rather than
        // merging, so keys from an earlier load do not linger.
        factory.mDrawableMaps.putAll(tempDrawableMaps);
        factory.mColorsMap.putAll(tempColorsMap);
        factory.mIconsMap.putAll(tempIconsMap);
        try {
            if (pack.second != null) {
                pack.second.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads an icon pack into the ThemePack in a fixed order: config settings, then the pack's
     * appfilter drawing parameters, then the component-to-icon mapping. If the pack has no
     * appfilter, parseXml returns null and the method returns before the mapping is read. A parse
     * exception from next() is caught at the end and also skips the mapping.
     */
    protected void parseIconPack(ThemePack factory) {
        parsePackConfig(factory);
        try {
            final boolean isHasX = mContext.getPackageName().contains("example") || mContext.getPackageName().endsWith("beta");
            Pair<XmlPullParser, InputStream> pack = parseXml(APP_FILTER);
            if (pack == null)
                return;
            XmlPullParser parser = pack.first;
            if (parser != null) {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    String name = parser.getName();

                    switch (name) {
                        // The back image list is cleared only after getBaseImg succeeds, so a bad
                        // <iconback> keeps the earlier entries, and a later <iconback> replaces an
                        // earlier one.
                        case "iconback":
                            try {
                                List<String> base = CustomIconUtils.getBaseImg(parser);
                                factory.baseIds.clear();
                                factory.baseIds.addAll(base);
                            } catch (Exception ignored) {
                            }
                            break;
                        // <iconmask> and <iconupon> give the mask and overlay drawables that
                        // getDefaultBitmap uses; a lookup failure keeps the previous value.
                        case "iconmask":
                            try {
                                factory.mask = getDrawable(CustomIconUtils.getImg(parser));
                            } catch (Exception ignored) {
                            }
                            break;
                        case "iconupon":
                            try {
                                factory.shade = getDrawable(CustomIconUtils.getImg(parser));
                            } catch (Exception ignored) {
                            }
                            break;
                        // scale, offsetX and offsetY are fractions of the icon size read from the
                        // factor attribute; factor="0.8" makes the icon take 80% of the width in
                        // getMaskedIcon. A missing or non-numeric factor makes parseFloat throw;
                        // the error is printed and the earlier value stays.
                        case "scale":
                            try {
                                factory.scale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "offsetY":
                            try {
                                factory.offsetY = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "offsetX":
                            try {
                                factory.offsetX = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // A missing drawable attribute stores null rather than keeping an earlier
                        // name; the three font tags below behave the same way.
                        case "wallpaper":
                            try {
                                factory.wallpaperName = parser.getAttributeValue(null, "drawable");
                            } catch (Exception ignored) {
                            }
                            break;
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                        // missing or different value sets isLight to false.
                        case "light":
                            try {
                                factory.isLight = Boolean.parseBoolean(parser.getAttributeValue(null, "value"));
                            } catch (Exception ignored) {
                            }
                            break;
                        case "font":
                            try {
                                factory.font = parser.getAttributeValue(null, "typeface");
                            } catch (Exception ignored) {
                            }
                            break;
                        case "fontwidget":
                            try {
                                factory.fontW = parser.getAttributeValue(null, "typeface");
                            } catch (Exception ignored) {
                            }
                            break;
                        case "fontwidgetDate":
                            try {
                                factory.fontWDate = parser.getAttributeValue(null, "typeface");
                            } catch (Exception ignored) {
                            }
                            break;
                    }
                }

                // The stream is closed only when the parser was non-null; with a null parser the
                // tag loop and the close are both skipped and parsing moves on to the mapping.
                try {
                    if (pack.second != null) {
                        pack.second.close();
                    }
                } catch (IOException ignored) {
                }
            }
            parseLocalIconsPack(factory, isHasX);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ThemePack clears the maps before each parse, so a pack without config has none; here they
     * are cleared again once the config XML is available.
     */
    protected final void parsePackConfig(ThemePack factory) {
        try {
            Pair<XmlPullParser, InputStream> pack = parseXml(CONFIG);
            if (pack == null)
                return;
            XmlPullParser parser = pack.first;
            factory.mColors.clear();
            factory.mDrawablesMap.clear();
            factory.mBooleanMaps.clear();
            factory.mBitmapMap.clear();
            // With a null parser inside a non-null pair, the maps cleared above stay empty.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                // An exception in one tag skips just that tag; one thrown by next() is swallowed
                // by the outer catch, leaving the maps partly filled.
                try {
                    String name = parser.getName();
                    String key = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    // Values are trimmed so whitespace around them in the XML does not end up in a
                    // drawable name or fail the color and boolean checks below.
                    if (value != null) value = value.trim();
                    switch (name) {
                        case "bitmap":
                            factory.mBitmapMap.put(key, value);
                            break;
                        case "drawable":
                            factory.mDrawablesMap.put(key, value);
                            break;
                        case "color":
                            // Only "#RRGGBB" (7 characters) or "#AARRGGBB" (9 characters) are
                            // accepted; "#80FFFFFF" becomes a half-transparent white, while a
                            // short form such as "#FFF" is dropped.
                            if (value != null && value.startsWith("#") && (value.length() == 7 || value.length() == 9))
                                factory.mColors.put(key, Color.parseColor(value));
                            break;
                        case "bool":
                            // Only "true" or "false", in any letter case, are stored; any other
                            // text leaves the key absent instead of storing false.
                            if (value != null && (value.equalsIgnoreCase("true") || (value.equalsIgnoreCase("false")))) {
                                boolean v = Boolean.parseBoolean(value);
                                factory.mBooleanMaps.put(key, v);
                            }
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            try {
                if (pack.second != null) {
                    pack.second.close();
                }
            } catch (IOException e) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the component mapping from the appfilter of the package named in the getXml call, not
     * from the selected pack's source. <item> tags map a component to an icon drawable name, and
     * <calendar> tags map it to a prefix that getThemedIcon completes with the day of the month.
     * The factory maps are not cleared first, and a later entry for the same component overwrites
     * an earlier one.
     */
    final void parseLocalIconsPack(ThemePack factory, boolean modifyPackage) {
        try {
            XmlPullParser parser = PackageThemeHelper.getXml(mContext.getPackageManager(), "com.welrovan.smart.android", APP_FILTER);
            if (parser != null) {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    String name = parser.getName();
                    final boolean isCalendar = name.equals("calendar");
                    if (isCalendar || name.equals("item")) {
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, isCalendar ? "prefix" : "drawable");
                        // The value must have the form ComponentInfo{pkg/cls}. substring(14,
                        // length - 1) removes the 14-character "ComponentInfo{" and the closing
                        // brace, so "ComponentInfo{com.a/com.a.Main}" gives "com.a/com.a.Main".
                        // Entries missing either attribute, not in that form, or rejected by
                        // unflattenFromString (which returns null) are skipped.
                        if (component != null && drawable != null && component.startsWith("ComponentInfo{") && component.endsWith("}")) {
                            ComponentName cn = ComponentName.unflattenFromString(component.substring(14, (component.length() - 1)));
                            if (cn != null) {
                                if (isCalendar) {
                                    factory.packCalendars.put(cn, drawable);
                                } else {
                                    factory.packComponents.put(cn, drawable);
                                }
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a themed bitmap for one component, iconDpi pixels square. A calendar mapping takes
     * priority over a plain one: prefix "cal_" on the 7th of the month looks up "cal_7". A found
     * bitmap is resized to iconDpi. When no mapping exists or the lookup gives null, folders are
     * drawn with the app's own base, mask and overlay, and other icons with the pack's back, mask
     * and upon images.
     */
    protected Bitmap getThemedIcon(ThemePack theme, ComponentName cn, Drawable icon, int iconDpi, boolean isFolder) {
        // createBitmap throws for a zero width, so 0 is replaced by 80 pixels; negative sizes are
        // not handled here.
        if (iconDpi == 0) iconDpi = 80;
        Bitmap bitmap = null;
        if (theme.packCalendars.containsKey(cn)) {
            final String prefix = theme.packCalendars.get(cn);
            final String drawableName = prefix + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            bitmap = theme.getThemeHelper().getAppIconBitmap(drawableName);
        } else if (theme.packComponents.containsKey(cn)) {
            final String drawableName = theme.packComponents.get(cn);
            bitmap = theme.getThemeHelper().getAppIconBitmap(drawableName);
        }
        if (bitmap == null) {
            return isFolder ? getOriginalBitmap(icon, iconDpi) : getDefaultBitmap(theme, icon, iconDpi);
        }
        return ListUtils.INSTANCE.resizeBitmapToBitmap(bitmap, iconDpi);
    }

    /**
     * Layers three parts on a transparent iconDpi square: one back image from baseIds, then the
     * app icon scaled and clipped by getMaskedIcon, then the shade overlay. The order matters,
     * because the masked icon must cover the back and the shade must sit above both. With no back
     * images, or no shade, that layer is skipped.
     */
    private Bitmap getDefaultBitmap(ThemePack theme, Drawable icon, int iconDpi) {
        Bitmap result = Bitmap.createBitmap(iconDpi, iconDpi, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Drawable originalIcon = ListUtils.INSTANCE.resizeDrawable(icon, iconDpi);
        originalIcon.setBounds(0, 0, iconDpi, iconDpi);
        boolean notEmpty = !theme.baseIds.isEmpty();
        if (notEmpty) {
            // With several back images one is chosen at random on each call, so repeated calls for
            // the same app can get different backs; a single entry always gives index 0.
            int index;
            if (theme.baseIds.size() == 1) {
                index = 0;
            } else {
                index = new Random().nextInt(theme.baseIds.size());
            }
            Drawable b = theme.getDrawable(theme.baseIds.get(index));
            // A name that resolves to no drawable leaves the back empty.
            if (b != null) {
                // mutate() gives this drawable its own state, so setting bounds here does not
                // change other drawables loaded from the same resource.
                b = b.mutate();
                b.setBounds(0, 0, iconDpi, iconDpi);
                b.draw(canvas);
            }
        }

        Drawable masked = new BitmapDrawable(mContext.getResources(), getMaskedIcon(theme, originalIcon, iconDpi));
        masked.setBounds(0, 0, iconDpi, iconDpi);
        masked.draw(canvas);
        if (theme.shade != null) {
            Drawable s = theme.shade.mutate();
            s.setBounds(0, 0, iconDpi, iconDpi);
            s.draw(canvas);
        }
        return result;
    }

    /**
     * Draws folder icons: the icon goes on a background, is clipped by the app's bundled mask and
     * gets the bundled overlay on top. When ATLEAST_O holds and the icon is an
     * AdaptiveIconDrawable, its own background layer is used; other icons get the bundled base
     * drawable.
     */
    private Bitmap getOriginalBitmap(Drawable icon, int iconDpi) {
        Bitmap result = Bitmap.createBitmap(iconDpi, iconDpi, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Drawable originalIcon = ListUtils.INSTANCE.resizeDrawable(icon, iconDpi);
        originalIcon.setBounds(0, 0, iconDpi, iconDpi);
        Drawable b;
        if (Utilities.ATLEAST_O && icon instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) icon;
            b = adaptiveIcon.getBackground();
        } else {
            b = mContext.getResources().getDrawable(R.drawable.base);
        }
        // Loaded once per helper and cached in these fields; the mutate() calls below keep bounds
        // changes from reaching other users of the same resources.
        if (originalMask == null) {
            originalMask = mContext.getResources().getDrawable(R.drawable.mask);
        }
        if (originalOverlay == null) {
            originalOverlay = mContext.getResources().getDrawable(R.drawable.overlay);
        }
        Drawable masked = new BitmapDrawable(mContext.getResources(), getOriginalMaskedIcon(originalIcon, b, originalMask.mutate(), iconDpi));
        masked.setBounds(0, 0, iconDpi, iconDpi);
        masked.draw(canvas);
        if (originalOverlay != null) {
            Drawable s = originalOverlay.mutate();
            s.setBounds(0, 0, iconDpi, iconDpi);
            s.draw(canvas);
        }
        return result;
    }

    /**
     * Variant with separate width and height. The icon is scaled by theme.scale and centered, or,
     * with a positive offset, placed at the offset with the scaled size. With w = h = 100, scale
     * 0.8 and no offsets the bounds are (10,10,90,90); with offsetX 0.1 and offsetY 0 they are
     * (10,0,90,80). The mask is then drawn with DST_IN, which keeps icon pixels only as far as the
     * mask is opaque.
     */
    private Bitmap getMaskedIcon(ThemePack theme, Drawable originalIcon, final int w, final int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        float buffer = w * theme.scale;
        float bufferH = h * theme.scale;
        float dx1 = (w - buffer) / 2;
        float dy1 = (h - bufferH) / 2;
        // A positive offset on either axis switches both axes to offset placement, so a zero
        // offset on the other axis puts the icon at that edge instead of centering it.
        if (theme.offsetX > 0 || theme.offsetY > 0) {
            originalIcon.setBounds((int) (theme.offsetX * w), (int) (theme.offsetY * h), (int) ((theme.offsetX + theme.scale) * w), (int) ((theme.offsetY + theme.scale) * h));
        } else {
            originalIcon.setBounds((int) dx1, (int) dy1, (int) (buffer + dx1), (int) (bufferH + dy1));
        }

        originalIcon.draw(canvas);
        if (theme.mask != null) {
            // Any failure while masking leaves the icon unmasked instead of failing the call.
            try {
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setXfermode((new PorterDuffXfermode(PorterDuff.Mode.DST_IN)));
                Drawable mask = theme.mask.mutate();
                mask.setBounds(0, 0, w, h);
                Bitmap maskBitmap = ListUtils.INSTANCE.drawableToBitmap(mask);
                // The mask bitmap is scaled to exactly w by h so that it covers the whole canvas.
                maskBitmap = getResizedBitmap(maskBitmap, w, h);
                canvas.drawBitmap(maskBitmap, 0, 0, p);
                p.setXfermode(null);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Same placement rule for one square size, used by getDefaultBitmap. With iconDpi 100 and
     * scale 0.8, centering gives dx1 = 10 and bounds (10,10,90,90); offsetX 0.1 and offsetY 0.05
     * give bounds (10,5,90,85). Mask failures are printed and the unmasked icon is returned.
     */
    private Bitmap getMaskedIcon(ThemePack theme, Drawable originalIcon, final int iconDpi) {
        Bitmap bitmap = Bitmap.createBitmap(iconDpi, iconDpi, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float buffer = iconDpi * theme.scale;
        float bufferH = iconDpi * theme.scale;
        // As in the other variant, a positive offset on either axis takes both axes off center.
        if (theme.offsetX > 0 || theme.offsetY > 0) {
            int x = (int) (theme.offsetX * iconDpi);
            int y = (int) (theme.offsetY * iconDpi);
            originalIcon.setBounds(x, y, (int) (x + buffer), (int) (y + bufferH));
            mBoundsApplied.getAndSet(true);
        } else {
            float dx1 = (iconDpi - buffer) / 2;
            float dy1 = (iconDpi - bufferH) / 2;
            originalIcon.setBounds((int) dx1, (int) dy1, (int) (buffer + dx1), (int) (bufferH + dy1));
            mBoundsApplied.getAndSet(true);
        }

        originalIcon.draw(canvas);
        // Without a mask the scaled icon is returned as is, including any transparent margin left
        // when scale is below 1.
        if (theme.mask != null) {
            try {
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setXfermode((new PorterDuffXfermode(PorterDuff.Mode.DST_IN)));
                Drawable mask = theme.mask.mutate();
                mask.setBounds(0, 0, iconDpi, iconDpi);
                Bitmap maskBitmap = ListUtils.INSTANCE.resizeDrawableToBitmap(mask, iconDpi);
                canvas.drawBitmap(maskBitmap, 0, 0, p);
                p.setXfermode(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Draws the base, then the icon filling the whole square, then applies the mask with DST_IN,
     * so base and icon alike are clipped to the mask's shape. A null base leaves transparency
     * behind the icon, and a null mask leaves the square unclipped.
     */
    private Bitmap getOriginalMaskedIcon(Drawable originalIcon, Drawable base, Drawable originalMask, int iconDpi) {
        Bitmap bitmap = Bitmap.createBitmap(iconDpi, iconDpi, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (base != null) {
            base.setBounds(0, 0, iconDpi, iconDpi);
            base.draw(canvas);
        }
        originalIcon.setBounds(0, 0, iconDpi, iconDpi);

        originalIcon.draw(canvas);
        if (originalMask != null) {
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setXfermode((new PorterDuffXfermode(PorterDuff.Mode.DST_IN)));
            originalMask.setBounds(0, 0, iconDpi, iconDpi);
            Bitmap maskBitmap = ListUtils.INSTANCE.drawableToBitmap(originalMask);
            maskBitmap = getResizedBitmap(maskBitmap, iconDpi, iconDpi);
            canvas.drawBitmap(maskBitmap, 0, 0, p);
            p.setXfermode(null);
        }
        return bitmap;
    }

    /**
     * Fixed-layout variant: the icon takes 75% of the size at fixed fractional offsets, then the
     * cached folder mask is applied. For iconDpi 80 the size is 60, dx1 = (int) 11.664 = 11 and
     * dy1 = (int) 14.16 = 14, giving bounds (11,14,71,74). If getOriginalBitmap has not yet loaded
     * the mask, the icon comes back unclipped.
     */
    private Bitmap getOriginalMaskedIcon(Drawable originalIcon, final int iconDpi) {
        Bitmap bitmap = Bitmap.createBitmap(iconDpi, iconDpi, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float buffer = iconDpi * 0.75f;
        int dx1 = (int) (iconDpi * 0.1458f);
        int dy1 = (int) (iconDpi * 0.177);
        originalIcon.setBounds(dx1, dy1, (int) (buffer + dx1), (int) (buffer + dy1));
        originalIcon.draw(canvas);
        if (originalMask != null) {
            try {
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setXfermode((new PorterDuffXfermode(PorterDuff.Mode.DST_IN)));
                Drawable mask = originalMask.mutate();
                mask.setBounds(0, 0, iconDpi, iconDpi);
                Bitmap maskBitmap = ListUtils.INSTANCE.resizeDrawableToBitmap(mask, iconDpi);
                canvas.drawBitmap(maskBitmap, 0, 0, p);
                p.setXfermode(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Scales to exactly the requested size with filtering enabled, which smooths the result when a
     * mask is enlarged or shrunk.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }
}
