/*
 * Gathers stateless static helpers: SDK-level flags read once at class load, package and network
 * checks that delegate to shared extension functions, icon rendering at the normalized launcher
 * size, two small preference flags, and intent launchers for pages, social apps and sharing. The
 * link helpers share one rule through startView, where a missing handler returns false instead of
 * throwing. Each caller can then fall back from a specific app to the browser or to a chooser.
 * startActivitySafely instead tells the user with a toast.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.utils.ExtensionsKt;
import com.welrovan.smart.android.dytheme.utils.Utils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.utils.IconNormalizer;

import java.io.Closeable;

/**
 * Static helpers shared by the launcher's screens: SDK levels, package checks, icon bitmaps and
 * the links that the settings and dialogs open.
 */
public final class Utilities {
    /**
     * Evaluated once when the class loads; the SDK level cannot change while the process runs.
     */
    public static final boolean ATLEAST_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String FACEBOOK_PAGE = "https://www.facebook.com/";
    static final String INSTAGRAM_PAGE = "https://www.instagram.com/";
    static final String YOUTUBE_PAGE = "https://www.youtube.com/";

    /** Preferences of the "new" badge on the lock-screen row of the settings. */
    private static final String PREFS_BADGES = "_badges";
    /**
     * Defaults to false when unset, so the "new" badge shows on a fresh install until
     * markReadLayoutIcon writes true.
     */
    private static final String KEY_LAYOUT_ICON_READ = "layout_icon_read";

    private Utilities() {
    }

    public static boolean isLlpOrAbove() {
        return ATLEAST_L;
    }

    public static void closeSilently(Closeable c) {
        Utils.closeSilently(c);
    }

    public static boolean isNetworkAvailable(Context context) {
        return ExtensionKt.isNetworkAvailable(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty input answers false at once, without querying the package manager.
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        return ExtensionsKt.isInstalled(context, packageName);
    }

    /**
     * Draws the drawable into a square bitmap of the launcher icon size (the size the icon
     * normalizer was set up with, else the drawable's own size).
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        if (icon == null) {
            return null;
        }
        int size = IconNormalizer.getIconSize(context);
        // A bitmap drawable that is already exactly size by size is returned as is, so the caller
        // gets the drawable's own bitmap rather than a copy.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            Bitmap b = ((BitmapDrawable) icon).getBitmap();
            if (b.getWidth() == size && b.getHeight() == size) {
                return b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = IconNormalizer.getScale(icon, size);
        // Centres the scaled icon; e.g. size 192 and scale 0.9 give round(192 * 0.1 / 2) =
        // round(9.6) = 10, so the bounds become 10..182.
        int inset = Math.round(size * (1 - scale) / 2f);
        // The drawable's bounds are saved and restored after drawing so views already showing this
        // drawable keep their layout.
        android.graphics.Rect old = new android.graphics.Rect(icon.getBounds());
        icon.setBounds(inset, inset, size - inset, size - inset);
        icon.draw(canvas);
        icon.setBounds(old);
        // Detaches the bitmap from the canvas so the returned bitmap is no longer tied to it.
        canvas.setBitmap(null);
        return bitmap;
    }

    public static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** Opens the url as the news links open: a custom tab, else the in-app page with its title. */
    public static void openUrl(Context context, String title, String url) {
        if (context instanceof Activity) {
            FullNewsActivity.openLink((Activity) context, title, url);
            return;
        }
        startView(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** True while the "new" badge of the lock-screen layout row has not been read. */
    public static boolean newLayoutIcon(Context context) {
        return !context.getSharedPreferences(PREFS_BADGES, Context.MODE_PRIVATE)
                .getBoolean(KEY_LAYOUT_ICON_READ, false);
    }

    public static void markReadLayoutIcon(Context context) {
        context.getSharedPreferences(PREFS_BADGES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_LAYOUT_ICON_READ, true).apply();
    }

    /** Stores the launcher's dark or light mode where the themed screens read it ("_theme"/"dark"). */
    public static void setLauncherThemeMode(Context context, boolean dark) {
        // Sets the in-memory flag for screens already running and persists it with an asynchronous
        // apply for the next start.
        ThemeUtils.isDark = dark;
        SharedPreferences prefs = context.getSharedPreferences("_theme", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("dark", dark).apply();
    }

    public static void openFacebookApp(Context context) {
        // Tries the social app's own page link first and falls back to the browser when no
        // installed app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_PAGE));
        intent.setPackage(FACEBOOK_PACKAGE);
        if (!startView(context, intent)) {
            openFbInBrowser(context);
        }
    }

    public static void openFbInBrowser(Context context) {
        startView(context, new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)));
    }

    public static void openInsta(Context context) {
        openInAppOrBrowser(context, INSTAGRAM_PAGE, "com.instagram.android");
    }

    public static void openYoutube(Context context) {
        openInAppOrBrowser(context, YOUTUBE_PAGE, "com.google.android.youtube");
    }

    /** Shares the launcher's store link through WhatsApp, or any app that sends text. */
    public static void openWA(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        send.setPackage("com.whatsapp");
        // If the preferred messaging app is absent, the package is cleared and a chooser lets any
        // text-sending app take the share.
        if (!startView(context, send)) {
            send.setPackage(null);
            startView(context, Intent.createChooser(send, null));
        }
    }

    private static void openInAppOrBrowser(Context context, String url, String appPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(appPackage);
        // The first try is pinned to the app package; on failure the same intent is retried
        // unpinned so a browser can open the page.
        if (!startView(context, intent)) {
            intent.setPackage(null);
            startView(context, intent);
        }
    }

    private static boolean startView(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // The platform requires a new task when an activity is started from a non-Activity
            // context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
