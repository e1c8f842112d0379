/*
 * Theme helper that reads a theme's assets from a folder on disk. The folder is the named
 * subfolder of the app directory for baseDir; XML descriptors and fonts sit at its root, and
 * images sit in an images subfolder. Image lookups go through getImageFile, which tries .png,
 * .jpg, .webp and then the bare name, so drawables, bitmaps and app icons all resolve files in the
 * same order. Failures are logged and become null, or Typeface.DEFAULT for fonts.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DyThemeHelper extends BaseThemeHelper {
    /**
     * Root of this theme's files; e.g. with baseDir "theme" and name "_SnowOwlTheme", this is the
     * folder downloadTheme extracts into.
     */
    protected final File baseFileDir;

    DyThemeHelper(Context context, String name, String baseDir)  {
        super(context, name);
        File baseFilesDir =  ThemeUtils.getAppDir(context, baseDir);
        baseFileDir = new File(baseFilesDir, name);
    }


    /**
     * Drawable descriptors use the same lookup as parseXml, i.e. value.xml at the theme root.
     */
    @Override
    public Pair<XmlPullParser, InputStream> parseDrawableXml(String value) {
        return parseXml(value);
    }

    /**
     * Only value.jpg under images is tried, not getImageFile's extension order; a missing file
     * gives null, and the stream is closed on every path.
     */
    @Override
    public Bitmap getWallpaper(String value) {
        InputStream is = null;
        try {
            File images = new File( baseFileDir  , "images");
            File imgName = new File( images,  value +".jpg");
            if(imgName.exists()){
                is = new FileInputStream(  imgName  );
                return BitmapFactory.decodeStream(is);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            Utilities.closeSilently(is);
        }
        return null;
    }


    @Override
    public Pair<XmlPullParser, InputStream> parseXml(String themeName) {
        try {
            File images = new File( baseFileDir  , themeName +".xml");
            Log.e("DyThemeHelper", "parseXml parseXml "+images.getAbsolutePath()+" "+images.exists());
            InputStream is = new FileInputStream(images );
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, Xml.Encoding.UTF_8.toString());
            return Pair.create(parser, is);
        } catch (IOException | XmlPullParserException e){
            Log.e("DyThemeHelper", "Error parseXml Failed to get "+themeName,e);
        }
        return null;
    }

    @Override
    Bitmap getBitmap(String res) {
        try {

            File images = getImageFile( res);
            if(images!=null)
                return BitmapFactory.decodeFile(images.getAbsolutePath());
        } catch (Exception e) {
           Log.e("Error getBitmap","Failed to get bitmap "+res);
        }
        return null;
    }
    /**
     * Builds a rounded rectangle from the two colors returned by getUserFolderDrawable: index 0
     * fills and index 1 strokes. The stroke is 1dp and the corner radius six times that, e.g. a
     * 3px stroke and an 18px radius at 3x density. A zero in either slot gives null.
     */
    public Drawable drawableUserFolder(String res) {
        try {
            int strokeWidth =  Tool.dp2px(1, mContext);
            int cornerRadius = strokeWidth * 6;
            int[] ints = getUserFolderDrawable(res);
            if(ints[0]==0||ints[1]==0)
                return null;
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Eight values: an x and a y radius for each of the four corners.
            gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            gradientDrawable.setColor(ints[0]);
            gradientDrawable.setStroke(strokeWidth, ints[1]);
            return gradientDrawable;

        } catch (Exception e) {
            Log.e("Error getDrawable","Failed to get drawable "+res);
        }
        return null;
    }

    /**
     * E.g. for app_x it checks images/app_x.png, then .jpg, then .webp, then images/app_x with no
     * extension, and returns the first that exists or null.
     */
    private File getImageFile(String value){
        try {
            File images = new File( baseFileDir  , "images");
            File imgName = new File( images,  value +".png");
            if(!imgName.exists()){
                imgName = new File( images,  value +".jpg");
            }

            if(!imgName.exists()){
                imgName = new File( images,  value +".webp");
            }
            if(!imgName.exists()){
                imgName = new File( images,  value );
            }
            if(imgName.exists())
                return imgName;
            return null;
        } catch (Exception e) {
            Log.e("Error getBitmap","Failed to get bitmap "+value);
            return null;
        }
    }
    @Override
    public Drawable getAppIconDrawable(String packageName) {
        return getDrawable(packageName);
    }

    /**
     * Converts the same drawable that getAppIconDrawable returns into a bitmap.
     */
    @Override
    public Bitmap getAppIconBitmap(String packageName) {
        return ListUtils.INSTANCE.drawableToBitmap(getDrawable(packageName));
    }

    @Override
    public Drawable getDrawable(String value) {
        try {
            File imgName = getImageFile(value);
            if(imgName!=null)
                return Drawable.createFromPath(imgName.getAbsolutePath());
            if(value.equals("app_x")){
                imgName = getImageFile("app_twitter");
                if(imgName!=null)
                    return Drawable.createFromPath(imgName.getAbsolutePath());
            }else if(value.equals("app_whatsappbiz")){
                imgName = getImageFile("app_whatsapp_biz");
                if(imgName!=null)
                    return Drawable.createFromPath(imgName.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("Error getDrawable","Failed to get bitmap "+value);
        }
        return null;
    }

    @Override
    Typeface getTypeface(String value) {
        try {
            File images = new File( baseFileDir  ,value);
            if(!images.exists())
                images = new File( baseFileDir  ,value+".ttf");
            if(!images.exists())
                images = new File( baseFileDir  ,value+".otf");
            if(!images.exists())
                images = new File( baseFileDir  ,value+".ttc");

            if(images.exists())
                return Typeface.createFromFile(images.getAbsolutePath() );
        } catch (Exception e) {
            Log.e("Error getTypeface","Failed to get typeface "+value);
        }
        return Typeface.DEFAULT;
    }

    @Override
    public int getDrawableId(String name) {
        return 0;
    }
}
