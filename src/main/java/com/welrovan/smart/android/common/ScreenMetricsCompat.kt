/*
 * Returns the whole display's size in pixels, from the maximum window bounds on Android R and
 * later and from the display's real size before that.
 */
package com.welrovan.smart.android.common

import android.graphics.Point
import android.os.Build
import android.view.WindowManager

object ScreenMetricsCompat {
    /** Full size of the window's display in pixels, system bars included. */
    fun getScreenSize(windowManager: WindowManager): Point {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            Point(bounds.width(), bounds.height())
        } else {
            @Suppress("DEPRECATION")
            Point().also { windowManager.defaultDisplay.getRealSize(it) }
        }
    }
}
