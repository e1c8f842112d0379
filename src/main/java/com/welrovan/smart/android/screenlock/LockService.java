/*
 * Runs the lock screen as a started service. It loads a lock pack on an IO thread from the saved
 * icon-pack settings and hands it to a ScreenLock, which shows, hides or reacts to screen on and
 * off as broadcast actions arrive. The loading flags and the queued callback chain in common keep
 * each load running alone, and no caller's callback is dropped. The ILockerService object gives
 * the lock screen a way back to this service, and unlocking stops the service.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.akexorcist.localizationactivity.ui.LocalizationService;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper;
import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;
import com.welrovan.smart.android.screenlock.ui.MusicOverlay;
import com.welrovan.smart.android.settings.LockSetting;

public class LockService extends LocalizationService{

    /**
     * Read by the receiver: SHOW acts only while this is false and HIDE only while it is true;
     * onDestroy resets it to false.
     */
    public static boolean isStarted = false;
    /**
     * Static, so only the latest registered receiver is held; onDestroy unregisters it and sets it
     * to null.
     */
    private static BroadcastReceiver mLockerBroadcastReceiver;
    private ScreenLock mScreenLock;
    private LockInterface lockInterface;
    /**
     * Passed to each ScreenLockImpl built here; onUnlock calls stopSelf, which leads to onDestroy
     * and the lock's onStop.
     */
    private final ILockerService mLockerService = new ILockerService() {
        public void onUnlock() {
            LockService.this.stopSelf();
        }

        public Service getContainerService() {
            return LockService.this;
        }

        public INotificationController notificationController() {
            return controller;
        }

        @Override
        public MusicOverlay getMusicOverlay() {
            return null;
        }
    };

    /**
     * True from the start of a load until its main-thread completion; while it is true, further
     * loads only queue their callbacks.
     */
    private boolean loadingPack = false;
    /**
     * Set when a forced reload arrives mid-load; the finishing load then starts one more load
     * instead of running the queued callbacks directly.
     */
    private boolean reloadPending = false;
    /**
     * Chain of callbacks waiting on the load in progress, or null when none wait.
     */
    private Runnable common;

    /**
     * With a pack already loaded and no force, run executes at once and nothing is loaded.
     * Example: ACTION_RELOAD_LOCK during a load sets reloadPending and its callback is queued, so
     * the pack is read again after the current load ends.
     */
    private void reloadLockPack(boolean force, Runnable run) {
        if (lockInterface != null && !force) {
            if (run != null) {
                run.run();
            }
            return;
        }
        if (force && loadingPack) {
            reloadPending = true;
        }
        // The wrapper keeps loadLockPack's callback non-null even when run is null, since the
        // completion calls it without a check.
        loadLockPack(() -> {
            if (run != null) {
                run.run();
            }
        });
    }

    /**
     * Precondition: run must not be null, because the completion runs it directly; reloadLockPack
     * and the reload path both pass a non-null one.
     */
    void loadLockPack(Runnable run) {
        if (loadingPack) {
            if (run != null) {
                // A call made while a load is running only keeps its callback here; such callbacks
                // run in order after the current load.
                Runnable previous = common;
                this.common = previous == null ? run : () -> { previous.run(); run.run(); };
            }
            return;
        }
        this.loadingPack = true;
        // Settings and theme lookup run off the main thread; lockInterface is assigned before the
        // hop back to the main thread below.
        AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
            @Override
            public void run() {

                final String iconPack = LockSetting.initLock(getApplicationContext()).getIconPack();
                final String iconPackType = LockSetting.getLock().getIconPackType();

                logMessage("iconPack:" + iconPack + " \ticonPackType:" + iconPackType);

                BaseThemeHelper themeHelperInstance = BaseThemeHelper.getThemeHelperInstance(getApplicationContext(), iconPack, iconPackType);
                // May be null; the SHOW and SCREEN_OFF paths pass it to show() as it is, while
                // onStartCommand checks it first.
                lockInterface = LockPack.getLockPackFactory(themeHelperInstance);

                logMessage(("lockInterface :" + (lockInterface != null)));

                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before run executes, so a callback that asks for another load
                        // starts a fresh one instead of queuing itself.
                        loadingPack = false;
                        run.run();
                        // The queued callbacks run once, after this load, or after a forced
                        // reload requested while it ran.
                        if (reloadPending) {
                            reloadPending = false;
                            Runnable queued = common;
                            common = null;
                            // The queued chain becomes the callback of the new load, so those
                            // waiters see the freshly loaded pack.
                            loadLockPack(queued != null ? queued : () -> {});
                        } else if (common != null) {
                            Runnable queued = common;
                            common = null;
                            queued.run();
                        }
                    }
                });

            }
        });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // NLService.getService() returns null unless the notification listener is connected, so
        // the lock may be built without it.
        this.mScreenLock = new ScreenLockImpl(this.mLockerService, NLService.getService());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.HIDE");
        intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SHOW");
        intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON");
        intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF");
        intentFilter.addAction("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");

        LockSetting.initLock(getApplicationContext());
        // Non-forced first load, so a later SHOW usually finds the pack ready and runs its
        // callback at once.
        reloadLockPack(false, null);

        logMessage("onCreate Called");
        mLockerBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
                String str = paramAnonymousIntent.getAction();
                logMessage("action=> " + str + " " + isStarted);
                // SHOW and SCREEN_OFF both wait for the pack before showing; SCREEN_OFF with no
                // lock yet builds one and shows it instead of calling onScreenOff.
                if (str.equals("com.welrovan.smart.android.screenlock.lockerService.SHOW")) {
                    if (!LockService.isStarted) {
                        reloadLockPack(false, () -> {
                            if (mScreenLock != null) mScreenLock.show(lockInterface);
                        });
                    }
                } else if (str.equals("com.welrovan.smart.android.screenlock.lockerService.HIDE")) {
                    if (LockService.isStarted)
                        mScreenLock.hide();
                } else if (str.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON")) {
                    if (mScreenLock != null) {
                        mScreenLock.onScreenOn();
                    }
                } else if (str.equals("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")) {
                    // Forced, so the pack is read again even when one is already loaded, picking
                    // up changed icon-pack settings.
                    reloadLockPack(true, null);
                } else if (str.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF")) {
                    if (mScreenLock != null) {
                        mScreenLock.onScreenOff();
                    } else {
                        mScreenLock = new ScreenLockImpl(mLockerService, NLService.getService());
                        reloadLockPack(false, () -> {
                            if (mScreenLock != null) mScreenLock.show(lockInterface);
                        });
                    }
                }
            }
        };
        ThemeUtils.registerReceiver(this, mLockerBroadcastReceiver, intentFilter, false);

    }

    private void logMessage(String msg) {
    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is never
     * read, so a null one does no harm.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The lock may already exist from onCreate or SCREEN_OFF; only a missing one is rebuilt.
        if (this.mScreenLock == null)
            this.mScreenLock = new ScreenLockImpl(this.mLockerService, NLService.getService());
        if (lockInterface != null)
            this.mScreenLock.onStart(lockInterface);
        else
            reloadLockPack(false, () -> {
                if (lockInterface != null && this.mScreenLock != null)
                    this.mScreenLock.onStart(lockInterface);
            });
        return START_STICKY;
    }

    /**
     * Built with this instance at construction, before onCreate, and handed out through the
     * ILockerService bridge.
     */
    protected INotificationController controller = new NotificationViewController(this);

    public void onDestroy() {
        isStarted = false;
        // Passing true also removes the foreground notification.
        stopForeground(true);
        if (this.mScreenLock != null) {
            // After this the field is null, so a later SCREEN_OFF would build a new lock rather
            // than touch the stopped one.
            this.mScreenLock.onStop(false);
            this.mScreenLock = null;
        }
        // Any failure while unregistering, such as a receiver that was never registered, is
        // swallowed so super.onDestroy still runs.
        try {
            if (mLockerBroadcastReceiver != null) {
                unregisterReceiver(mLockerBroadcastReceiver);
            }
            mLockerBroadcastReceiver = null;
        } catch (Exception ignore) {}
        super.onDestroy();
    }

    /**
     * Started-only service: binding returns null.
     */
    public IBinder onBind(Intent paramIntent) {
        return null;
    }

}
