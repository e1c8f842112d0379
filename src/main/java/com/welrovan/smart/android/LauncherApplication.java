package com.welrovan.smart.android;

import android.app.Application;

import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * The application: sets up the launcher's state and settings first, and holds the switches read
 * across the app (analytics and crash sending, pro and ads).
 */
public class LauncherApplication extends Application {
    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    public static boolean LAUNCHER_SEND_STATS = true;
    public static boolean LAUNCHER_SEND_CRASH = true;
    public static boolean isProInstalled = false;

    /** Ads show unless the pro app is installed. */
    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled;
    }

    public static boolean SHOW_ADMOB() {
        return LAUNCHER_SHOW_ADS();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LauncherAppState.getInstance(this);
        AppSettings settings = AppSettings.initInstance(this);
        LAUNCHER_SEND_STATS = settings.getAnalytics();
        LAUNCHER_SEND_CRASH = settings.getCrash();
        isProInstalled = Utilities.isPackageInstalled(this, PRO_PACKAGE);
        NewsListLayout.initTaboola(); // news
    }
}
