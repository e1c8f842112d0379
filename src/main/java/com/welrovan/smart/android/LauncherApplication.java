package com.welrovan.smart.android;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.weather.util.GameZopUtils;
import com.welrovan.smart.android.utils.AppOpenManager;

import java.io.File;

/**
 * The application: sets up the launcher's state and settings first, and holds the switches read
 * across the app (analytics and crash sending, pro and ads).
 */
public class LauncherApplication extends Application implements Configuration.Provider {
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

    /** "Play more" games show when the app config offers a game. */
    public static boolean showGameZop(Context context) {
        return GameZopUtils.getOptimalGame(context) != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // panels: Firebase from res/values/firebase.xml, as the library's start-up provider would
        FirebaseApp.initializeApp(this);
        // Created first so that getInstance() without a context returns the state from here on.
        LauncherAppState.getInstance(this);
        AppSettings settings = AppSettings.initInstance(this);
        // These switches are read once per process start; a settings change does not update them
        // here.
        LAUNCHER_SEND_STATS = settings.getAnalytics();
        LAUNCHER_SEND_CRASH = settings.getCrash();
        // The ad switches depend on this, so installing or removing the pro app takes effect on
        // the next start.
        isProInstalled = Utilities.isPackageInstalled(this, PRO_PACKAGE);
        NewsListLayout.initTaboola(); // news

        // panels: crashes are written under files/crash and reported; a report left by the last
        // run is sent now.
        File crashDir = new File(getFilesDir(), "crash");
        // The result is not needed: mkdirs returns false when the folder already exists.
        crashDir.mkdirs();
        // Installed after the folder is made, so a crash from here on has somewhere to be written.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, crashDir.getPath(), Crash.API._URL_BASE_V2));
        Crash.onStart(this, crashDir);
    }

    // theme store: the app-open ad shown on entering the store and a theme's detail
    private AppOpenManager appOpenManager;

    public void showOpenAd(AppOpenManager.OnAdDismissListener listener) {
        // With ads off the listener is still called, with false, so a caller waiting on it always
        // gets an answer.
        if (!SHOW_ADMOB()) {
            listener.adShowed(false);
            return;
        }
        // Made on the first show and kept for the rest of the process.
        if (appOpenManager == null) appOpenManager = new AppOpenManager(this);
        appOpenManager.showAdIfAvailable(listener);
    }

    public void dismissOpenAd() {
        // Nothing to dismiss if no open ad was ever asked for.
        if (appOpenManager != null) appOpenManager.dismiss();
    }

    // core: WorkManager starts on first use with this configuration (the library's start-up
    // provider is not merged into the manifest); TaskWorker queues the first sync with it.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
