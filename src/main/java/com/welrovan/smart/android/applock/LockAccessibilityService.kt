/*
 * Performs the system lock-screen and recents actions when its receiver gets the matching app
 * broadcasts. onServiceConnected marks the service as running and, from Android P, registers that
 * receiver once; onDestroy clears the flag and unregisters it. The service also supplies the
 * notification controller for the lock window and loads the lock pack asynchronously for its
 * parent class.
 */
package com.welrovan.smart.android.applock

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper
import com.welrovan.smart.android.diy.themepack.LockPack
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.NotificationViewController
import com.welrovan.smart.android.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.screenlock.ui.NotificationControllerCompat
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import java.util.concurrent.atomic.AtomicBoolean

class LockAccessibilityService : CallAccessibilityService() {

    /**
     * Tracks whether the receiver is registered, so register and unregister each act at most once
     * per registration.
     */
    private val registered = AtomicBoolean(false)

    /**
     * Any other action, or a null intent, is ignored.
     */
    private val receiver= object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN") {
                    lockScreen()
                }
                else if (intent?.action == "com.welrovan.smart.android.lock.ACTION_RECENT") {
                    showRecentScreen()
                }
            }
        }

    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityUtils.setServiceRunningBind(true)
        // The lock-screen and recents global actions exist only from Android P, so the receiver is
        // registered only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) register()
    }

    @TargetApi(Build.VERSION_CODES.P)
    private fun register() {

        try {
            // getAndSet makes a second call return early. If setup throws, the flag is set back to
            // false so a later connect can try again.
            if (registered.getAndSet(true)) return
            // Called only for its effect, since the returned settings are not used; LockSetting is
            // also initialised here if it is not yet set up.
            AppSettings.get(applicationContext)
            if (LockSetting.get() == null) {
                LockSetting.init(applicationContext)
            }

            val filter = IntentFilter()
            filter.addAction("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN")
            filter.addAction("com.welrovan.smart.android.lock.ACTION_RECENT")

            ThemeUtils.registerReceiver(this, receiver, filter, false)
        } catch (e: Exception) {
            registered.set(false)
        }
    }

    override fun onDestroy() {
        AccessibilityUtils.setServiceRunningBind(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            unregister()
        }
        super.onDestroy()
    }

    @TargetApi(Build.VERSION_CODES.P)
    private fun unregister() {
        // The flag is cleared before unregisterReceiver, and any exception from that call is
        // ignored, so a failed unregister still leaves the flag false.
        if (registered.get()) {
            try {
                registered.set(false)
                unregisterReceiver(receiver)
            }
            catch (ignore:Exception) {}
        }

    }

    override fun initNotificationController(): INotificationController {
        // From Android O the compat controller is used; the instance is kept in controller and
        // also returned.
        val created = if (Utilities.ATLEAST_O) NotificationControllerCompat(this) else NotificationViewController(this)
        controller = created
        return created
    }

    override fun onInterrupt() {

    }

    override fun lockScreen() {
        try {
            // Failures are swallowed, and below P nothing happens; the same holds for
            // showRecentScreen.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
        } catch (exception: Exception) {
        }
    }

    fun showRecentScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) performGlobalAction(GLOBAL_ACTION_RECENTS)
        } catch (exception: Exception) {
        }
    }

    override fun loadLockPack(callback: ((LockInterface) -> Unit)) {
        val accessibilityService = this
        // Settings and the lock pack are parsed on the IO thread; the callback, which shows the lock
        // window, runs on the main thread. When no lock pack is found, the callback is never called.
        AppExecutors.executeOnIoThread {
            logMessage("Starting ...load lock Pack")
            // The icon pack name comes from the settings returned by initLock and its type from
            // LockSetting.getLock(). Together they select the theme helper that LockPack parses.
            val appSettings = LockSetting.initLock(accessibilityService);
            val iconPack = appSettings.getIconPack();
            val iconPackType = LockSetting.getLock().getIconPackType()
            logMessage("Icon pack :" + iconPack + " type:" + iconPackType)
            val themeHelper: BaseThemeHelper = BaseThemeHelper.getThemeHelperInstance(
                accessibilityService, iconPack, iconPackType
            )
            logMessage("Parsing the lockPack")
            val lockPack = LockPack.getLockPackFactory(themeHelper);

            logMessage("LockPack Loaded: ${lockPack != null}")
            if (lockPack != null) {
                AppExecutors.executeOnMainThread { callback.invoke(lockPack) }
            }
        }
    }
}
