package com.welrovan.smart.android.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import com.welrovan.smart.android.news.SearchTrendingLayout
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable as hasNetwork

fun dip2px(context: Context, dp: Float): Int = SearchTrendingLayout.dip2px(context, dp)

/**
 * Without JvmName this and dip2px(Context, Float) would have the same static JVM signature and
 * clash.
 */
@JvmName("dip2pxOf")
fun Context.dip2px(dp: Float): Int = dip2px(this, dp)

/**
 * Imported as hasNetwork so this call doesn't resolve to this function and recurse.
 */
fun isNetworkAvailable(context: Context): Boolean = context.hasNetwork()

@JvmName("isNetworkAvailableOf")
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable(this)

/** A tablet is a screen whose smallest width is at least 600 dp. */
fun isTablet(context: Context): Boolean =
    context.resources.configuration.smallestScreenWidthDp >= 600 ||
            (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

@JvmName("isTabletOf")
fun Context.isTablet(): Boolean = isTablet(this)

/**
 * Its default getter name would clash with the JVM name of isTablet(Context).
 */
val Context.isTablet: Boolean
    @JvmName("getIsTablet") get() = isTablet(this)

/** Height of the status bar in pixels, 0 when the system declares none. */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the resource doesn't exist.
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/** Name of the process this code runs in, or null when it can't be told. */
fun getProcessName(context: Context): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Older releases search the running processes for this pid; no match gives null.
        return Application.getProcessName()
    }
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return null
    val pid = Process.myPid()
    return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
}
