/*
 * Holds a wallpaper's display data plus the Resources and resource id to load it from.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.res.Resources
import android.graphics.Bitmap

data class WallpaperResource(
    val id: String,
    val title: String,
    var resource: Resources,
    val thumbRes: Bitmap,
    val resId: Int
)
