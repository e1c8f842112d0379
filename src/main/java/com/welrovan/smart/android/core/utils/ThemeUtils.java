package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.utils.ExtensionsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Theme helpers shared by the theme store, settings and lock screen: the dark-mode flag, the
 * app's theme folders, store links and the queued theme package.
 */
public class ThemeUtils {
    /** Whether the themed screens use their dark styles; read from the "_theme" preferences. */
    public static boolean isDark = false;

    /** A theme installed this recently (ms) is still waiting to be applied. */
    static final long QUEUE_WINDOW = 15 * 60 * 1000L;

    /**
     * A single eager instance; the instance methods keep no state of their own.
     */
    private static final ThemeUtils INSTANCE = new ThemeUtils();

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /** The app's folder of the given name, as the theme store keeps it. */
    public static File getAppDir(Context context, String name) {
        return ExtensionsKt.getAppDir(context, name);
    }

    /**
     * Applies an installed theme or icon pack ("system_theme", the launcher's own package or a
     * theme app) through ApplyThemeActivity, which then opens the home screen.
     */
    public static void applyTheme(Activity activity, String packageName) {
        startApply(activity, packageName, "package");
    }

    /** Applies a theme downloaded from the theme store, by its package name. */
    public static void applyDIYTheme(Activity activity, String packageName) {
        startApply(activity, packageName, "dy_theme");
    }

    private static void startApply(Activity activity, String packageName, String type) {
        // The activity is named as a string, so renaming it breaks this only at run time. The
        // "type" extra tells a package apply from a theme-store apply.
        activity.startActivity(new Intent().setClassName(activity, "com.welrovan.smart.android.ApplyThemeActivity")
                .putExtra("package", packageName).putExtra("type", type));
    }

    /** Opens the package's page in the store app, or in a browser when there is none. */
    public static void openMarketPackage(Context context, String packageName) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity)) {
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles market links; the same page opens over https
            // instead.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            // The fallback carries the new-task flag when the first intent had it.
            web.addFlags(market.getFlags());
            try {
                // If no browser handles the link either, nothing opens and no error is raised.
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public static void shareLauncher(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_launcher_text)
                + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_launcher_title)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Registers a receiver, saying from API 33 on whether other apps may send to it. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // The flag-taking overload exists only from API 33; earlier versions register without an
        // export choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Keeps the last theme server response in the app's files. */
    public void writeResponse(Context context, String response) throws IOException {
        writeToFile(new File(context.getFilesDir(), "theme_response.json"), response);
    }

    public void writeToFile(File file, String text) throws IOException {
        File parent = file.getParentFile();
        // If mkdirs fails, the stream below throws FileNotFoundException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Any existing file is overwritten, and the stream is closed even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The theme package installed or updated last within the queue window, other than this app,
     * or null: a theme the user just got and that waits to be applied.
     */
    public String getQueuePackageCompat(Context context) {
        // The cut-off is 15 minutes (900000 ms) before now.
        long since = System.currentTimeMillis() - QUEUE_WINDOW;
        String queued = null;
        long latest = 0;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : packages) {
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            // The later of install and update time is used, so updating an existing theme also
            // queues it.
            long time = Math.max(info.firstInstallTime, info.lastUpdateTime);
            // The cheap time checks run first, so theme.json is read only for recent packages. The
            // strict comparison keeps the first package seen on a tie.
            if (time >= since && time > latest && LocalThemeManager.isPackageCMMTheme(context, info.packageName)) {
                latest = time;
                queued = info.packageName;
            }
        }
        return queued;
    }

    /** The package's version code, 0 when it is not installed. */
    public int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists from API 28; the int cast keeps only its low 32 bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
