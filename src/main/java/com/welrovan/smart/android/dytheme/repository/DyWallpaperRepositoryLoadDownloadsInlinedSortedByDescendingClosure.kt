/*
 * Comparator for DyWallpaperEntity elements that asks ApplyWallpaper.isCurrentWallpaper about each
 * element for the given wallId, so every comparison runs that check twice.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper

import kotlin.comparisons.compareValues

// Orders the currently applied wallpaper before the others.
class DyWallpaperRepositoryLoadDownloadsInlinedSortedByDescendingClosure<T>(private val context: Context,
                              private val wallId: Int) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aCur = ApplyWallpaper.isCurrentWallpaper(context, (a as DyWallpaperEntity).uuid, wallId)
        val bCur = ApplyWallpaper.isCurrentWallpaper(context, (b as DyWallpaperEntity).uuid, wallId)
        // The arguments are swapped so true sorts first: if a is current and b is not,
        // compareValues(false, true) is negative and a goes ahead of b.
        return compareValues(bCur, aCur)
    }
}
