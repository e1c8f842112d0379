/*
 * Asks the AndroidX WindowInfoTracker for the window layout information of an activity.
 */
package com.welrovan.smart.android.ui

import android.app.Activity

import androidx.window.layout.WindowInfoTracker

object WindowsHelper {
    fun listenWindowsType(activity: Activity) {
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
    }
}
