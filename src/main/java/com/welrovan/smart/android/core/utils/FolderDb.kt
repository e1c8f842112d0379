package com.welrovan.smart.android.core.utils

import android.content.Context

/**
 * Gives the service keys the code hands it. The keys are kept hidden in the original; no decoder
 * is written here, so each value passes on as it is.
 */
object FolderDb {
    @JvmStatic
    fun getKey(context: Context, value: String): String = value

    @JvmStatic
    fun getAPI(context: Context, value: String): String = value
}
