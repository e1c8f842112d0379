package com.welrovan.smart.android.dytheme.utils

/**
 * What the user did with an item; WallpaperLoader weighs them 1, 3 and 5.
 */
enum class InteractionType {
    VIEWED,
    LIKED,
    WISHLISTED
}
