/*
 * Owns the current ThemePack and loads it on a short-lived background looper thread. The
 * constructor starts the first load, and reload starts another and runs a callback after it. Each
 * load reads the chosen icon pack from AppSettings, rebuilds the ThemePack, loads its folder
 * drawable and applies theme settings. A semaphore and two flags let ensureInitialLoadComplete
 * block until the running load ends. A reload requested during a load is parked until that load
 * ends. The shared instance sits behind a WeakReference, so get builds a new factory, and a new
 * load, once the old one is collected or destroyed.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.utils.Executors;
import com.welrovan.smart.android.utils.LooperExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class ThemeFactory implements Runnable{
    public static WeakReference<ThemeFactory> INSTANCE = null;

    public static ThemeFactory get(Context context) {
        if (INSTANCE==null || INSTANCE.get() == null) INSTANCE = new WeakReference<>(new ThemeFactory(context));
        return INSTANCE.get();
    }

    private final Context mContext;
    private ThemePack themePack;

    public ThemeFactory(Context context) {
        mContext = context;

        themePack = new ThemePack(context);

        // Load the pack in a background thread, which ends once the load is done
        LooperExecutor looperExecutor = new LooperExecutor(Executors.createAndStartNewLooper("theme-loader"));
        looperExecutor.execute(() -> {
            run();
            Looper.myLooper().quitSafely();
        });
    }

    /**
     * Starts with no permits. Each finished load releases one, which lets a thread blocked in
     * ensureInitialLoadComplete pass.
     */
    private final Semaphore waiter =  new Semaphore(0);

    @Override
    public void run() {
        try {
            isLoading = true;
            reloadIconPack();
            themePack.loadFolderDrawable();
        }finally {
            isProcessingFinished = true;
            isLoading = false;
            waiter.release();
            // A reload requested mid-load runs once the current load ends, so the pack chosen
            // meanwhile is loaded too.
            if(waitingCallback!=null){
                // Cleared before calling reload, so that reload sees isLoading false and starts a
                // new load instead of parking the callback again.
                Runnable callback = waitingCallback;
                waitingCallback = null;
                reload(callback);
            }
        }
    }

    private boolean isProcessingFinished = false;
    private Runnable waitingCallback = null;
    private boolean isLoading = false;

    /**
     * Returns at once if the last load finished; otherwise it waits for the permit that run
     * releases. The acquire consumes that permit, so later callers pass through the
     * isProcessingFinished check.
     */
    public synchronized void ensureInitialLoadComplete() {
        if (!isProcessingFinished) {
            try {
                waiter.acquire();
                // Everything loaded now
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void reload(Runnable callback) {
        if (isLoading) {
            // Only one parked callback is kept. If B and then C arrive during the same load, C
            // replaces B and B never runs.
            waitingCallback = callback;
        } else {
            waitingCallback = null;
            isProcessingFinished = false;
            // Removes leftover permits from earlier loads, so a waiter blocks until this new load
            // releases its own.
            waiter.drainPermits();
            LooperExecutor looperExecutor = new LooperExecutor(Executors.createAndStartNewLooper("theme-loader"));
            looperExecutor.execute(() -> {
                run();
                callback.run();
                Looper.myLooper().quitSafely();
            });
        }
    }

    private void reloadIconPack() {
        String iconpack = AppSettings.get(mContext).getIconPack();
        String iconpackType = AppSettings.get(mContext).getIconPackType();
        // "system_theme" is always reloaded as type "package", whatever type is stored.
        if(iconpack.equals("system_theme")){
            themePack = themePack.reloadIconPack(iconpack, "package");
        }else {
            // If the app's own package is chosen, or the stored pack fails usingValidPack, the
            // setting is reset to the app's package and the default theme is used.
            if (iconpack.equals("com.welrovan.smart.android") || !CustomIconUtils.usingValidPack(mContext)){
                AppSettings.get(mContext).setIconPack("com.welrovan.smart.android", "package");
                themePack = themePack.defaultReset();
            }else {
                themePack = themePack.reloadIconPack(iconpack, iconpackType);
            }
        }
        ThemeSettings.init(mContext, themePack);
        // Receives the negation of the loaded pack's isLight flag.
        Utilities.setLauncherThemeMode(mContext, !themePack.isLight);
    }

    public ThemePack getTheme() {
        return themePack;
    }

    public LockInterface getLock() {
        return themePack.getLock();
    }

    public Typeface getTypeface() {
        if(themePack==null) return null;
        return themePack.getTypeface();
    }

    public void destroy() {
        if(INSTANCE!=null) {
            INSTANCE.clear();
            INSTANCE =null;
            // themePack is cleared only when an instance reference existed; the flags, callback
            // and permits are reset either way.
            themePack.clear();
        }
        isProcessingFinished = false;
        isLoading = false;
        waitingCallback = null;
        waiter.drainPermits();
    }

}
