/*
 * Tells whether the app's accessibility service and notification listener are enabled, running or
 * killed. It combines three sources: the component lists in Settings.Secure, ActivityManager's
 * list of running services, and a flag the service sets itself. Each check stands alone. Callers
 * can use handleAccessibility to send the user to the accessibility settings.
 */
package com.welrovan.smart.android.applock

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import com.welrovan.smart.android.R

/**
 * State of the app's accessibility service (LockAccessibilityService) and notification listener
 * (NLService): enabled in the system settings, running, or enabled but with its process killed.
 */
class AccessibilityUtils {
    companion object {
        private const val ACCESSIBILITY_SERVICE = "com.welrovan.smart.android.applock.LockAccessibilityService"
        private const val NOTIFICATION_SERVICE = "com.welrovan.smart.android.screenlock.NLService"

        /**
         * Volatile because the service writes it from its own callbacks while other threads read
         * it.
         */
        @Volatile
        private var serviceRunningBind = false

        /** Called by the accessibility service when it connects and when it is destroyed. */
        @JvmStatic
        fun setServiceRunningBind(running: Boolean) {
            serviceRunningBind = running
        }

        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean =
            isListed(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ACCESSIBILITY_SERVICE)

        @JvmStatic
        fun isAccessibilityServiceRunning(context: Context): Boolean =
            serviceRunningBind && isAccessibilityServiceEnabled(context)

        /** The accessibility service is enabled but no longer runs. */
        @JvmStatic
        fun hasProcessKilled(context: Context): Boolean =
            isAccessibilityServiceEnabled(context) && !isRunning(context, ACCESSIBILITY_SERVICE)

        /** The notification listener is enabled but no longer runs. */
        @JvmStatic
        fun hasNotificationProcessKilled(context: Context): Boolean =
            isListed(context, "enabled_notification_listeners", NOTIFICATION_SERVICE) &&
                    !isRunning(context, NOTIFICATION_SERVICE)

        @JvmStatic
        fun getAccessibilitySettingsIntent(): Intent =
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** Explains why the service is needed, then opens the accessibility settings. */
        @JvmStatic
        fun handleAccessibility(activity: Activity, message: Int, onCancel: Runnable?) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.btn_allow) { _, _ ->
                    try {
                        // A missing settings screen or any other start failure is swallowed, and
                        // the dialog simply closes.
                        activity.startActivity(getAccessibilitySettingsIntent())
                    } catch (ignored: Exception) {
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.run() }
                .show()
        }

        /**
         * The setting holds colon-separated flattened component names, such as
         * pkg/.Cls:other/pkg.X. Each entry is unflattened and matches only when both this app's
         * package and the full class name agree. A null or empty setting counts as not listed.
         */
        private fun isListed(context: Context, setting: String, className: String): Boolean {
            val flat = Settings.Secure.getString(context.contentResolver, setting)
            if (TextUtils.isEmpty(flat)) return false
            return flat.split(':').any {
                val cn = ComponentName.unflattenFromString(it)
                cn != null && cn.packageName == context.packageName && cn.className == className
            }
        }

        @Suppress("DEPRECATION")
        private fun isRunning(context: Context, className: String): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE asks for every running service; only entries with this package and the
            // given class count.
            return am.getRunningServices(Int.MAX_VALUE).any {
                it.service.packageName == context.packageName && it.service.className == className
            }
        }
    }
}
