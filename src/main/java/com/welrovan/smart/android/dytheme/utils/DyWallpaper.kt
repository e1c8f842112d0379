package com.welrovan.smart.android.dytheme.utils

import java.io.File

/**
 * A downloaded wallpaper on disk: the id of its theme or wallpaper, a title, the image file and an
 * optional thumbnail path or URL.
 */
data class DyWallpaper(val id: String, val title: String, val file: File, val thumb: String?)
