package com.welrovan.smart.android.common

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.LauncherApplication
import java.io.File
import java.util.UUID

/**
 * Analytics of the app: screen views and events, kept as a plain local log (no analytics service
 * is linked) while the user allows usage statistics, and the install-wide user id.
 */
object Crash {
    private const val TAG = "Analytics"
    private const val USER_FILE = "user.lock"
    private var userId: String? = null

    object Screens {
        const val ThemeModeDark = "ThemeModeDark"
        const val ThemeModeLight = "ThemeModeLight"
    }

    @JvmStatic
    fun logScreenView(screenName: String, screenClass: String, cls: Class<*>) {
        if (!LauncherApplication.LAUNCHER_SEND_STATS) return
        Log.i(TAG, "screen_view: $screenName ($screenClass, ${cls.simpleName})")
    }

    @JvmStatic
    fun logEventTheme(event: String, source: String, value: String) {
        if (!LauncherApplication.LAUNCHER_SEND_STATS) return
        Log.i(TAG, "event: $event from $source: $value")
    }

    /** The id written once per install to files/user.lock, the same file crash reports use. */
    @JvmStatic
    @Synchronized
    fun getUserid(context: Context): String {
        if (userId == null) {
            val file = File(context.filesDir, USER_FILE)
            userId = try {
                if (!file.exists()) file.writeBytes(UUID.randomUUID().toString().toByteArray())
                String(file.readBytes())
            } catch (e: Exception) {
                java.lang.Long.toHexString(System.currentTimeMillis())
            }
        }
        return userId!!
    }
}
