package com.welrovan.smart.android.common

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.LauncherApplication

/**
 * Analytics of the app: screen views and events, kept as a plain local log (no analytics service
 * is linked) while the user allows usage statistics, and the install-wide user id.
 */
object Crash {
    private const val TAG = "Analytics"

    /**
     * Screen names passed to logScreenView.
     */
    object Screens {
        const val ThemeModeDark = "ThemeModeDark"
        const val ThemeModeLight = "ThemeModeLight"
    }

    @JvmStatic
    fun logScreenView(screenName: String, screenClass: String, cls: Class<*>) {
        // Nothing is logged unless LAUNCHER_SEND_STATS is set.
        if (!LauncherApplication.LAUNCHER_SEND_STATS) return
        Log.i(TAG, "screen_view: $screenName ($screenClass, ${cls.simpleName})")
    }

    @JvmStatic
    fun logEventTheme(event: String, source: String, value: String) {
        if (!LauncherApplication.LAUNCHER_SEND_STATS) return
        Log.i(TAG, "event: $event from $source: $value")
    }

    /** The install-wide id that crash reports carry. */
    @JvmStatic
    fun getUserid(context: Context): String = com.welrovan.smart.android.backup.Crash.getUserid(context)
}
