/*
 * Reads a separate theme package named by iconPack. Drawables, raw-resource bitmaps, the
 * wallpaper, XML files and typeface assets all come from that package's Resources, with this app's
 * own Resources used if it is not installed. Name lookups go through the static getDrawableId.
 * Each loader turns an id of 0 or an exception into null, except getTypeface, which falls back to
 * the default typeface. getDrawable also maps two icon names to alternative names when the pack
 * lacks them.
 */
package com.welrovan.smart.android.diy.themepack;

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

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PackageThemeHelper extends BaseThemeHelper {

    public PackageThemeHelper(Context appContext, String name) {
        super(appContext, name);
    }

    @Override
    public int getDrawableId(String name) {
        return getDrawableId(getResource(), iconPack, name);
    }

    /**
     * Called again on every lookup, so each load asks PackageManager for the pack's Resources
     * afresh. When the package is missing, this app's Resources are searched instead.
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
    public Drawable getAppIconDrawable(String name) {
        return getDrawable(name);
    }

    @Override
    public Bitmap getAppIconBitmap(String name) {
        return ListUtils.INSTANCE.drawableToBitmap(getDrawable(name));
    }

    @Override
    public Drawable getDrawable(String name) {
        try {
            int id = getDrawableId(getResource(), iconPack, name);
            // The aliases apply only when the requested name is absent. "app_x" falls back to
            // "app_twitter" and "app_whatsappbiz" to "app_whatsapp_biz", so a pack that has
            // "app_x" uses it directly.
            if (name.equals("app_x") && id == 0)
                return mContext.getPackageManager().getDrawable(iconPack, getDrawableId(getResource(), iconPack, "app_twitter"), null);
            else if (id == 0 && name.equals("app_whatsappbiz"))
                return mContext.getPackageManager().getDrawable(iconPack, getDrawableId(getResource(), iconPack, "app_whatsapp_biz"), null);
            else
                return mContext.getPackageManager().getDrawable(iconPack, id, null);
        }catch (Exception e){
            // Any failure, such as a null name, is printed and ends in null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    Typeface getTypeface(String typefaceName) {
        try {
            // Never returns null: a null name, or a font path missing from the pack's assets, both
            // give Typeface.DEFAULT.
            if (typefaceName == null) return Typeface.DEFAULT;
            else
                return Typeface.createFromAsset(getResource().getAssets(), typefaceName);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    @Override
    Bitmap getBitmap(String fileName) {
        InputStream bitmapStream = null;
        try {
            Resources res = getResource();
            int id = getDrawableId(res, iconPack, fileName);
            // An unresolved name returns null before any stream is opened; in that case the
            // finally block closes nothing.
            if (id == 0) return null;
            bitmapStream = res.openRawResource(id);
            return BitmapFactory.decodeStream(bitmapStream);
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block runs after the early return and the catch as well.
            Utilities.closeSilently(bitmapStream);
        }
    }

    @Override
    public Pair<XmlPullParser, InputStream> parseDrawableXml(String iconName) {
        int id = getDrawableId(iconName);
        if (id == 0) return null;
        // The parser comes straight from PackageManager, so the stream slot of the pair is null.
        return Pair.create(mContext.getPackageManager().getXml(iconPack, id, null), null);
    }

    @Override
    public Bitmap getWallpaper(String fileName) {
        InputStream bitmapStream = null;
        try {
            // Uses the same lookup as getBitmap through the instance overload. The wallpaper must
            // therefore be a drawable resource of the pack, decoded from its raw bytes.
            int id = getDrawableId(fileName);
            if (id == 0) return null;
            bitmapStream = getResource().openRawResource(id);
            return BitmapFactory.decodeStream(bitmapStream);
        } catch (Exception e) {
            return null;
        } finally {
            Utilities.closeSilently(bitmapStream);
        }
    }

    @Override
    public Pair<XmlPullParser, InputStream> parseXml(String fileName) {
        return Pair.create(getXml(mContext.getPackageManager(), iconPack, fileName), null);
    }

    /**
     * Tries the name as a drawable of pkg first, then as the qualified form pkg + ":drawable/" +
     * name. For example, "app_phone" in "com.example.pack" is retried as
     * "com.example.pack:drawable/app_phone". It returns 0 if res is null or both lookups miss.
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
            // getIdentifier returns 0 for an unknown name. The fallback then opens name + ".xml"
            // from the pack's assets as UTF-8, e.g. "drawable" opens assets/drawable.xml.
            int id = res.getIdentifier(name, "xml", pkg);
            if (id != 0) {
                return pm.getXml(pkg, id, null);
            } else {
                XmlPullParser myxml = XmlPullParserFactory.newInstance().newPullParser();
                myxml.setInput(res.getAssets().open(name + ".xml"), Xml.Encoding.UTF_8.toString());
                return myxml;
            }
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
            // Errors are only logged, and null is returned, so parseXml may hand back a pair with
            // a null parser.
            Log.e("Error getXml", "Failed to get " + name);
        }
        return null;
    }

}
