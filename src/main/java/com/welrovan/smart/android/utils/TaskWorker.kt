/*
 * Watches whether the lock screen's accessibility or notification-listener service has been killed
 * and tries to revive it. If the service still reads as killed, a warning is shown no more than
 * once per window per service. checkServiceKilled moves from an activity's scope to the IO
 * dispatcher. checkServiceKilledIO then picks a service, toggles its component, waits, re-checks
 * and only then switches to the main thread for the warning. scheduleFirstRun enqueues
 * FirstTimeSyncWorker, which resolves the country through getCountry.
 */
package com.welrovan.smart.android.utils

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.applock.LockAccessibilityService
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.wizard.WelcomeWizard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

object TaskWorker {

    // Returns true at most once every two hours per service type and records the time shown
    fun shouldShowKilledNotification(context: Context, notification: Boolean): Boolean {
        val time: Long
        val currentTime = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE)
        val key = "process-killed-" + if (notification) "notification" else "accessibility"
        time = prefs.getLong(key, 0)
        // A missing key reads as 0, so the first call always shows. If the last showing was at T,
        // a call at T+1h returns false and leaves the stored time alone, while a call at T+3h
        // returns true and restamps.
        val shouldShow = currentTime - time > 7200000L
        if (shouldShow) {
            val editor = prefs.edit()
            editor.putLong(key, System.currentTimeMillis())
            editor.apply()
        }
        return shouldShow
    }

    /**
     * DONT_KILL_APP keeps the app's own process alive during the disable/enable flip. Any
     * exception is printed and swallowed, so the caller still goes on to its delay and re-check.
     */
    fun reviveKilledService(context: Context, clazz: Class<out Service>) {
        try {
            val pm = context.packageManager
            val componentName = ComponentName(context, clazz)

            // Toggle the component off and on again to restart the service
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun checkServiceKilledIO(context: Context) {
        // Nothing is checked unless the lock screen preference is on and the overlay permission is
        // held.
        if (!LockSetting.get().isLockScreenEnablePref() || !PermissionUtils.canDrawLock(context))
            return

        // An uptime of 60000 ms or less returns early, so no check runs in the first minute after
        // boot.
        if (SystemClock.uptimeMillis() <= 60000)
            return

        // The accessibility branch runs only on Lollipop and later when that service reports
        // killed. Every other case falls to the notification-listener check, which needs both the
        // setting and the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !AccessibilityUtils.hasProcessKilled(context)) {
            if (!LockSetting.get().isNotificationEnabled() || !PermissionUtils.hasNotification(context))
                return
            else if (LockSetting.get().isNotificationEnabled() && PermissionUtils.hasNotification(context)) {
                if (!AccessibilityUtils.hasNotificationProcessKilled(context)) return
                logMessage("Oops!! Notification service Killed ")
                reviveKilledService(context, NLService::class.java)
                logMessage("Trying to revive Killed Notification service ")
                // Gives the re-enabled component 500 ms before the re-check.
                // shouldShowKilledNotification sits last in the condition, so it only records a
                // timestamp when everything else says the service is still dead.
                kotlinx.coroutines.delay(500)
                if (LockSetting.get().isNotificationEnabled() && PermissionUtils.hasNotification(context) && AccessibilityUtils.hasNotificationProcessKilled(context)
                    && shouldShowKilledNotification(context, true)
                ) {
                    // The warning is posted on the main thread, since this function runs on IO.
                    withContext(Dispatchers.Main) {
                        WelcomeWizard.showKilledNotification(context, true)
                    }
                } else
                    logMessage("Yo!!! Notification service Revived ")
            }
        } else {
            logMessage("Oops!! Accessibility service Killed ")
            reviveKilledService(context, LockAccessibilityService::class.java)
            logMessage("Trying to revive Killed Accessibility service ")
            kotlinx.coroutines.delay(500)
            // Same ordering as the notification path: the two-hour stamp is written only if the
            // accessibility service still reads as killed.
            if (AccessibilityUtils.hasProcessKilled(context) && shouldShowKilledNotification(context, false)) {
                withContext(Dispatchers.Main) {
                    WelcomeWizard.showKilledNotification(context, false)
                }
            } else
                logMessage("Yo!!! Accessibility service Revived ")
        }
    }

    private fun logMessage(message: String, print: Boolean = false) {
        Log.e("TaskWorker", message)
    }

    /**
     * Work runs in the activity's lifecycleScope, so it is cancelled with the activity. It
     * receives the application context so the IO work does not hold the activity itself.
     */
    fun checkServiceKilled(context: FragmentActivity) {
        context.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                this@TaskWorker.checkServiceKilledIO(context.applicationContext)
            }
        }
    }

    @Suppress("SameParameterValue")
    fun showNotification(context: Context, title: String, message: String) {
    }

    /**
     * KEEP leaves an already queued or running "initial_daily_sync" in place on repeat calls. The
     * request runs no sooner than 30 seconds after enqueue and only with a connected network.
     */
    fun scheduleFirstRun(context: Context) {
        val initialRequest = OneTimeWorkRequestBuilder<FirstTimeSyncWorker>()
            .setInitialDelay(30, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "initial_daily_sync",
            ExistingWorkPolicy.KEEP,
            initialRequest
        )
    }

    /**
     * The stored code is used first, and the network lookup only when that is null or empty. Any
     * non-empty result, cached or fresh, is subscribed again on each call. A null or empty return
     * makes FirstTimeSyncWorker ask WorkManager to retry.
     */
    suspend fun getCountry(context: Context): String? {
        return withContext(Dispatchers.IO) {
            var lastLoaded: String? = getCountryCode(context)
            if (lastLoaded.isNullOrEmpty()) {
                lastLoaded = TrendsApiFactory.loadInfosInBg(context)
            }
            if (!lastLoaded.isNullOrEmpty()) {
                DyApiService.subscribeFirebase(lastLoaded)
            }
            return@withContext lastLoaded
        }
    }
}

/**
 * The first sync after install (TaskWorker.scheduleFirstRun): finds the user's country and
 * subscribes to its push topic; tried again later while the country can't be had.
 */
class FirstTimeSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (TaskWorker.getCountry(applicationContext).isNullOrEmpty()) Result.retry() else Result.success()
}
