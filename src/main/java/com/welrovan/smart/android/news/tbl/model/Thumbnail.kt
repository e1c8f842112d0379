package com.welrovan.smart.android.news.tbl.model

/**
 * Thumbnail size asked for each item of a placement, in pixels.
 */
data class Thumbnail(
    val width: Int,
    val height: Int,
)
