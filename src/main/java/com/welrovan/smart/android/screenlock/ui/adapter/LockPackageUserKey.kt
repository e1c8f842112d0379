package com.welrovan.smart.android.screenlock.ui.adapter

/**
 * Groups lock-screen notifications by app.
 */
data class LockPackageUserKey(val packageName: String, val appName: String)
