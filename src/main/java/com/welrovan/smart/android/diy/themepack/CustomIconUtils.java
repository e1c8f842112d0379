/*
 * Static helpers that find theme-pack providers, read and store the selected pack, fetch and
 * unpack a downloadable theme, and set the wallpaper and lock-screen color. Provider discovery
 * asks the package manager for activities that handle the theme-apply intent action.
 * isPackProvider and usingValidPack then check a stored or given value against that query, against
 * dynamic theme folders on disk, or against locally known themes. downloadTheme chains
 * downloadFile and extractZip into the app's theme directory and returns the folder name to
 * select, or the app's own package name on failure. The wallpaper methods scale a bitmap to
 * portrait screen size, hand it to the system, and derive a notification background color from its
 * palette.
 */
package com.welrovan.smart.android.diy.themepack;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import androidx.palette.graphics.Palette;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.config.ServerConfig;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.core.utils.LocalThemeManager;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class CustomIconUtils {

    /**
     * Defaults to true. Only on API 24 and up does it ask WallpaperManager, and any exception from
     * that query leaves the default of true in place.
     */
    public static boolean isWallpaperAllowed(Context context)
    {
        boolean isAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(context);
                isAllowed = wm.isSetWallpaperAllowed();
            } catch (Exception e) {
            }
        }
        return isAllowed;
    }


    /**
     * Holds the label, icon and package of one resolved provider activity; iconPacks sorts by the
     * label.
     */
    private static class IconPackInfo {
        CharSequence label;
        Drawable icon;
        String packageName;

        IconPackInfo(ResolveInfo r, PackageManager packageManager) {
            this.packageName = r.activityInfo.packageName;
            this.icon = r.loadIcon(packageManager);
            this.label = r.loadLabel(packageManager);
        }
    }

    private static void loadAvailableIconPacks(Context context) {
        context.getResources();
        final Map<String, IconPackInfo> packList = new HashMap<>();
        final PackageManager pm = context.getPackageManager();
        final Intent queryIntent = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME");
        final List<ResolveInfo> launcherActivities = new ArrayList<>(pm.queryIntentActivities(queryIntent, PackageManager.GET_META_DATA));
        for (final ResolveInfo ri : launcherActivities) {
            final String packageName = ri.activityInfo.packageName;
            final IconPackInfo info = new IconPackInfo(ri, pm);
            try {
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                packList.put(packageName, info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", "Unable to find package " + packageName, e);
            }
        }
    }

    /**
     * Returns two parallel lists, package names and labels, sorted together by label, so index i
     * of each list describes the same pack. Because entries are keyed by package name, a package
     * that exposes several matching activities appears only once, with the last activity's label
     * and icon.
     */
    public static Pair<List<String>, List<String>> iconPacks(final Context context) {
        final PackageManager pm = context.getPackageManager();
        // The DEFAULT category is added here, so only activities whose filter declares it match;
        // getPackProviders queries without it.
        final Intent queryIntent = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME")
                .addCategory("android.intent.category.DEFAULT");
        final List<ResolveInfo> launcherActivities = new ArrayList<>(pm.queryIntentActivities(queryIntent, PackageManager.GET_META_DATA));
        final Map<String, IconPackInfo> packList = new HashMap<>();
        for (final ResolveInfo ri : launcherActivities) {
            final String packageName = ri.activityInfo.packageName;
            final IconPackInfo info = new IconPackInfo(ri, pm);
            try {
                // The returned info is not used; the call only filters out packages whose
                // application info can't be found, which are logged and left out.
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                packList.put(packageName, info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", "Unable to find package " + packageName, e);
            }
        }
        final List<IconPackInfo> availableIconPacks = new ArrayList<>(packList.values());
        final List<String> packagePacks = new ArrayList<>();
        final List<String> labelPacks = new ArrayList<>();
        // The comparison ignores case, e.g. labels "beta" and "Alpha" come out as "Alpha", "beta".
        Collections.sort(availableIconPacks, (lhs, rhs) -> lhs.label.toString().compareToIgnoreCase(rhs.label.toString()));
        for (IconPackInfo info : availableIconPacks) {
            packagePacks.add(info.packageName);
            labelPacks.add(info.label.toString());
        }
        return new Pair<>(packagePacks, labelPacks);
    }

    /**
     * Maps each provider package to its activity label, with no DEFAULT category and no
     * application-info check; for a duplicate package, the last activity's label wins.
     */
    public static HashMap<String,CharSequence> getPackProviders(final Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent queryIntent = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME");
        final List<ResolveInfo> launcherActivities = pm.queryIntentActivities(queryIntent, PackageManager.GET_META_DATA);
        HashMap<String, CharSequence> packList = new HashMap<>();
        for (final ResolveInfo ri : launcherActivities) {
            final String packageName = ri.activityInfo.packageName;
            CharSequence fpa = ri.loadLabel(pm);
            packList.put(packageName, fpa);
        }
        return packList;
    }

    /**
     * A null context or component gives false; otherwise only the component's package is checked
     * against locally known themes.
     */
    public static boolean shouldChangeTheme(Context context, ComponentName cn) {
        if (context == null || cn == null) {
            return false;
        }
        String packageName = cn.getPackageName();

        return isExternalPackageTheme(context, packageName);
    }

    private static boolean isExternalPackageTheme(Context context, String packageName) {
        // An empty package name never reaches LocalThemeManager.
        if (!packageName.isEmpty()) {
            return LocalThemeManager.isPackageCMMTheme(context, packageName);
        }
        return false;
    }
    /**
     * Checks run in order: null or empty gives false, the built-in system_theme value gives true,
     * and a leading underscore marks a dynamic theme folder that is checked on disk. Any other
     * value counts if its package has a matching activity or, failing that, if it is a locally
     * known theme. For example, "_SnowOwlTheme" is only ever looked up as a dynamic theme, never
     * as a package.
     */
    public static boolean isPackProvider(Context context,String value){
        if(value==null||value.isEmpty())
            return false;
        if(value.equals("system_theme"))
            return true;
        if(value.startsWith("_")){
            return BaseThemeHelper.hasDynamicTheme(context,value);
        }

        if(!isPackProvider(context,value, "com.welrovan.smart.android.intent.action.APPLY_THEME"))
            return LocalThemeManager.isPackageCMMTheme(context,value);
        return true;

    }
    /**
     * The query is limited to one package, so any match means that package handles the action;
     * only whether the result list is non-empty matters.
     */
    private static boolean isPackProvider(Context context,String packageName,String action) {
        final PackageManager pm = context.getPackageManager();
        final Intent queryIntent = new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(packageName);
        return pm.queryIntentActivities(queryIntent, PackageManager.GET_META_DATA).iterator().hasNext();
    }


    public static String getCurrentPack(Context context) {
         return AppSettings.get(context).getIconPack();
    }

    /**
     * Passes value and pack to AppSettings.setIconPack; getCurrentPack reads the value back.
     */
    public static void setCurrentPack(Context context, String value, String pack) {
        String appName = "com.welrovan.smart.android";
        if (appName.equals(value)) {
            value = appName;
        }

        AppSettings.get(context).setIconPack(value,pack);
    }

    /**
     * A dynamic theme counts only when the stored type is "dy_theme" and its folder exists.
     * Otherwise, including a dy_theme whose folder is gone, the result comes from the local theme
     * check.
     */
    public static boolean usingValidPack(Context context){
        String currentPack = getCurrentPack(context);

        if(AppSettings.get(context).getIconPackType().equals(
                "dy_theme") && BaseThemeHelper.hasDynamicTheme(context,currentPack))
            return true;

        return LocalThemeManager.isPackageCMMTheme(context, currentPack);
    }

    /**
     * Blocks the calling thread on network I/O and a fixed sleep, so it must run off the main
     * thread. It returns the theme folder name when the zip was downloaded and exists, otherwise
     * the app's own package name.
     */
    public static String downloadTheme(Context mContext) {

        File cacheDir = mContext.getCacheDir();
        cacheDir.mkdirs();

        // Every call writes to the same cache file, so each download overwrites the previous one.
        File zipFile = new File(cacheDir, "temp.zip");
        String fileUrl = ServerConfig.url("https://files.example/uploads/themes/zip/2024/05/04/1714811025806-_SnowOwlTheme.zip");
        boolean downloadResult = downloadFile(fileUrl, zipFile.getAbsolutePath());
        if (downloadResult)
        {
            if (zipFile.exists())
            {
                File baseFilesDir =  ThemeUtils.getAppDir(mContext, "theme");
                // The folder name equals the returned value and starts with an underscore, which
                // is what makes isPackProvider treat it as a dynamic theme.
                File folderDir = new File(baseFilesDir, "_SnowOwlTheme");
                folderDir.mkdirs();
                extractZip(zipFile.getAbsolutePath(), folderDir.getAbsolutePath());

                try {
                    // Waits three seconds before returning the folder name; an interrupt ends the
                    // wait early and is swallowed.
                    Thread.sleep(3000);
                    Log.e("Success", "File downloaded and zip exists - Waiting");
                } catch (InterruptedException ex) {

                }
                return "_SnowOwlTheme";
            }
            else
            {
                Log.e("Error", "File downloaded but zip not exists");
            }
        }
        else
        {
            Log.e("Error", "Error in downloading file");
        }
        return mContext.getPackageName();
    }

    /**
     * Returns true only after a 200 response body has been fully copied to the output path. Any
     * other status, or an IOException while connecting or copying, is logged and gives false.
     */
    private static boolean downloadFile(String fileUrl, String outputFilePath)  {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("TAG", "Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage());
                return false;
            }

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            File outputFile = new File(outputFilePath);
            FileOutputStream outputStream = new FileOutputStream(outputFile);

            // Copies in 4096-byte chunks; read returns -1 at the end of the stream, and only the
            // first bytesRead bytes of each chunk are written.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();
            urlConnection.disconnect();
            return true;
        } catch (IOException e) {
            Log.e("TAG", "Download error: " + e.getMessage(), e);
            return false;
        }
    }


    /**
     * Unpacks each entry of the archive under outputPath, rebuilding its folder tree. It returns
     * false if any read or write throws, and entries written before that point stay on disk.
     */
    private static boolean extractZip(String zipPath, String outputPath) {
        try {
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

            ZipEntry entry;
            byte[] buffer = new byte[4096];

            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Entry names are paths relative to the archive root, e.g. images/app_x.png lands
                // in outputPath/images/app_x.png.
                File outputFile = new File(outputPath, entry.getName());

                // skip entries that would land outside the output folder
                if (!outputFile.getCanonicalPath().startsWith(new File(outputPath).getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    continue;
                }

                // Parent folders are created first because an archive may list a file before its
                // directory entry, or without one.
                File parentDir = outputFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                if (!entry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096);

                    int bytesRead;
                    // On ZipInputStream, read returns -1 at the end of the current entry rather
                    // than the whole archive, so this loop copies exactly one file.
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, bytesRead);
                    }

                    bufferedOutputStream.close();
                    fileOutputStream.close();
                } else {
                    outputFile.mkdirs();
                }

                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            return true;
        } catch (IOException e) {
            Log.e("TAG", "Extraction error: " + e.getMessage());
            return false;
        }
    }


    /**
     * Flushes the icon cache first so icons aren't served from the previous theme. It then reloads
     * ThemeFactory, and the reload callback logs the elapsed milliseconds and runs onComplete.
     */
    public static void applyIconPack(final Context context, final Runnable onComplete) {
        long t = System.currentTimeMillis();
        LauncherAppState app = LauncherAppState.getInstance(context);
        app.getIconCache().flush();
        ThemeFactory themeFactory = ThemeFactory.get(context);
        themeFactory.reload(() -> {
            Log.d("TAG", "taking time to load themes=>"+(System.currentTimeMillis()-t)+"ms");
            onComplete.run();
        });


    }
    /**
     * Returns the first attribute present in the order img, img0, img1, img2, img3, or null if
     * none is set; e.g. with only img1 and img3 set, img1 is returned.
     */
    static String getImg(XmlPullParser parser){
        String res = parser.getAttributeValue(null, "img");
        if(res==null)
            res = parser.getAttributeValue(null,"img0");
        if(res==null)
            res = parser.getAttributeValue(null,"img1");
        if(res==null)
            res = parser.getAttributeValue(null,"img2");

        if(res==null)
            res = parser.getAttributeValue(null,"img3");
        return res;
    }
    /**
     * Collects each present image attribute in the same order as getImg and skips absent ones. The
     * list holds 0 to 5 entries, and its first element equals getImg's result.
     */
    static List<String> getBaseImg(XmlPullParser parser){
        List<String> res = new ArrayList<>();
        String s1 = parser.getAttributeValue(null, "img");
        if(s1!=null)
            res.add(s1);
        String s2 = parser.getAttributeValue(null,"img0");
        if(s2!=null)
            res.add(s2);
        String s3 = parser.getAttributeValue(null,"img1");
        if(s3!=null)
            res.add(s3);
        String s4 = parser.getAttributeValue(null,"img2");
        if(s4!=null)
            res.add(s4);

        String s5 = parser.getAttributeValue(null,"img3");
        if(s5!=null)
            res.add(s5);
        return res;
    }


    /**
     * Hands the activity, bitmap and completion callback to ApplyWallpaper.
     */
    public static void setCurrentThemeWallpaper(Activity activity, Bitmap bitmap, Runnable onComplete) {
        ApplyWallpaper.INSTANCE.setWallpaperBitmap(activity,bitmap,onComplete);
    }
    /**
     * Sizes the bitmap to the portrait screen, sets it as the system wallpaper, records it through
     * ImageUtils.setWallpaperId, and updates the lock notification color. Any exception is logged
     * rather than thrown.
     */
    public static void setWallpaperContext(Context context,Bitmap bitmap) {
        try {
            new Point();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // In landscape the sides are swapped, so the wallpaper is sized for portrait.
            if (width > height) {
                // For example, widthPixels 2400 and heightPixels 1080 give width 1080 and height
                // 2400.
                width = displayMetrics.heightPixels;
                height = displayMetrics.widthPixels;
            }


            // A null bitmap returns before the blur-in-progress flag is set.
            if(bitmap ==null)
                return;
            ImageUtils.isWallpaperBlurInProgress

                    = true;

            // extractThumbnail scales and center-crops to exactly width by height, keeping the
            // source aspect ratio by trimming its edges.
            Bitmap b = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
            wallpaperManager.setBitmap(b);
            wallpaperManager.suggestDesiredDimensions(width, height);
            ImageUtils.setWallpaperId(context, b);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setLockColor(b);
            }

        } catch (Exception e) {
             Log.e("TAG", "Cannot set image as wallpaper",e);
        }
    }
    private void extractColorsFromBitmap(Bitmap bitmap) {
    }

    /**
     * Takes the palette's dominant color, falling back to the current notification background
     * color. It writes the result both to LockSetting and to the static
     * INotificationController.backgroundColor so the stored and live values match. Below API 21,
     * nothing changes.
     */
    public static void setLockColor(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Palette.Builder pb = Palette.from(bitmap);
            Palette palette = pb.generate();
            if (palette != null) {
                int default_color = INotificationController.backgroundColor;
                int mVibrantSwatch = palette.getDominantColor(default_color);
                LockSetting.get().setNotificationBackgroundColor(mVibrantSwatch);
                INotificationController.backgroundColor = mVibrantSwatch;
            }
        }
    }


    /**
     * Acts only on a live activity and loads the current pack's wallpaper through its theme
     * helper. If the activity is gone, the bitmap is null, or an exception is printed and
     * swallowed, onComplete is never run.
     */
    public static void setCurrentWallpaper(Activity activity, Runnable onComplete) {

        try {

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ThemePack pack = ThemeFactory.get(activity.getApplicationContext()).getTheme();
                Bitmap bitmap = pack.getThemeHelper().getWallpaper(pack.wallpaperName);

                if (bitmap == null)
                    return;
                setCurrentThemeWallpaper(activity, bitmap, onComplete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





}
