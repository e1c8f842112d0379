/*
 * Serves the launcher's built-in theme from the iconPack package; the constructor passes this
 * app's own package name to the base class. Drawables, raw bitmaps and XML are found by name
 * through the static getDrawableId and loaded from that package, and an id of 0 or any exception
 * becomes null. App icons are drawn to bitmaps by Utilities.createIconBitmap, and every folder
 * uses the "system_folder" drawable. Typeface and wallpaper are fixed: the default typeface and
 * none.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SystemThemeHelper extends BaseThemeHelper {

    public SystemThemeHelper(Context appContext) {
        super(appContext, appContext.getPackageName());
    }

    @Override
    public int getDrawableId(String name) {
        return getDrawableId(getResource(), iconPack, name);
    }

    /**
     * Resolved again on each call. If iconPack cannot be found, the lookup uses this app's own
     * Resources.
     */
    private Resources getResource() {
        Resources resource;
        try {
            resource = mContext.getPackageManager().getResourcesForApplication(iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            resource = mContext.getResources();
        }
        return resource;
    }

    @Override
    public Drawable getAllAppsIcon(ThemePack themePack) {
        // Always this app's own all_apps_system drawable; the themePack argument is not read.
        return mContext.getResources().getDrawable(R.drawable.all_apps_system);
    }

    @Override
    public Drawable getAppIconDrawable(String name) {
        return getDrawable(name);
    }

    @Override
    public Bitmap getAppIconBitmap(String name) {
        return ListUtils.INSTANCE.drawableToBitmap(getDrawable(name));
    }

    @Override
    public Drawable getFolderDrawable(String name) {
        // The name argument is ignored, so every folder gets the same drawable.
        return getDrawable("system_folder");
    }

    @Override
    public Drawable getDrawable(String name) {
        try {
            int id = getDrawableId(getResource(), iconPack, name);
            // PackageManager loads the resolved id from iconPack. Any exception, for example for a
            // name that resolved to nothing, is printed and gives null.
            return mContext.getPackageManager().getDrawable(iconPack, id, null);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Bitmap getThemedIcon(ThemePack pack, ComponentName componentName, Drawable drawable, int iconSize, boolean isAllAppsIcon) {
        // Only the drawable and the Context are passed on; the size, the pack, the component and
        // the all-apps flag are unused.
        return Utilities.createIconBitmap(drawable, mContext);
    }

    @Override
    Typeface getTypeface(String typefaceName) {
        return Typeface.DEFAULT;
    }

    @Override
    Bitmap getBitmap(String fileName) {
        InputStream bitmapStream = null;
        try {
            Resources res = getResource();
            int id = getDrawableId(res, iconPack, fileName);
            // An id of 0 skips opening a stream, since openRawResource throws for it.
            if (id == 0) return null;
            bitmapStream = res.openRawResource(id);
            return BitmapFactory.decodeStream(bitmapStream);
        }catch (Exception e){
            return null;
        }finally {
            // The finally block closes the stream after a successful decode, the early return or a
            // caught exception.
            Utilities.closeSilently(bitmapStream);
        }
    }

    @Override
    public Pair<XmlPullParser, InputStream> parseDrawableXml(String iconName) {
        int id = getDrawableId(iconName);
        if (id == 0) return null;
        // The pair carries no stream, so the caller has nothing to close besides the parser.
        return Pair.create(mContext.getPackageManager().getXml(iconPack, id, null), null);
    }

    @Override
    public Bitmap getWallpaper(String fileName) {
        // The built-in theme supplies no wallpaper.
        return null;
    }

    @Override
    public Pair<XmlPullParser, InputStream> parseXml(String fileName) {
        return Pair.create(getXml(mContext.getPackageManager(), iconPack, fileName), null);
    }

    /**
     * The plain name is tried as a drawable of pkg first, then the qualified pkg:drawable/name
     * form. The result is 0 when res is null or nothing matches.
     */
    public static int getDrawableId(Resources res, String pkg, String name) {
        if (res == null) return 0;
        int id = res.getIdentifier(name, "drawable", pkg);
        if (id > 0) {
            return id;
        }
        return res.getIdentifier(pkg + ":drawable/" + name, null, null);
    }

    public static XmlPullParser getXml(PackageManager pm, String pkg, String name) {
        try {
            Resources res = pm.getResourcesForApplication(pkg);
            // A missing res/xml entry yields 0, which sends the lookup to name + ".xml" in the
            // package's assets.
            int id = res.getIdentifier(name, "xml", pkg);
            if (id != 0) {
                return pm.getXml(pkg, id, null);
            } else {
                XmlPullParser myxml = XmlPullParserFactory.newInstance().newPullParser();
                myxml.setInput(res.getAssets().open(name + ".xml"), Xml.Encoding.UTF_8.toString());
                return myxml;
            }
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
            // A missing package, an unreadable asset or a parser failure is logged and returns
            // null.
            Log.e("Error getXml", "Failed to get " + name);
        }
        return null;
    }

}
